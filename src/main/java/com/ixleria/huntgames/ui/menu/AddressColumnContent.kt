/*
 * Shows the saved addresses as a header above a scrolling list of rows with faint dividers between
 * them. Row callbacks write the tapped index or address into the two MutableState holders the
 * caller passed in, and the freeze toggle calls a new Hunt.
 */
package com.ixleria.huntgames.ui.menu

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixleria.huntgames.backend.Hunt
import kotlinx.coroutines.launch

class AddressColumnContent(
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context?,
    private val selectedAddressIndex: MutableState<Int>,
    private val selectedAddressInfo: MutableState<AddressInfo>
) {
    
    @Composable
    fun ColumnScope.Content() {
        // The inner Column gives the LazyColumn's weight(1f) its scope, so the list takes the
        // height left below the header.
        Column {
            // Header
            AddressTableHeader()
            
            // Scrollable area with rows and separators
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                itemsIndexed(
                    items = savedAddresList
                ) { index: Int, address: AddressInfo ->
                    AddressTableRow(
                        address = address,
                        addressIndex = index,
                        onSelect = { selectedAddressIndex.value = index },
                        onInfo = { selectedAddressInfo.value = address },
                        onToggleFreeze = { addr, freeze ->
                            if (freeze) {
                                // context!! throws if this class was given a null context;
                                // freezing runs as a launched coroutine, unfreezing runs directly.
                                coroutineScope.launch { Hunt().freezeAddress(addr, context!!) }
                            } else {
                                Hunt().unfreezeAddress(addr)
                            }
                        }
                    )
                    
                    // Divider only between rows: with 3 addresses, indices 0 and 1 get one, while
                    // index 2, the lastIndex, does not.
                    if (index < savedAddresList.lastIndex) {
                        HorizontalDivider(
                            thickness = 1.dp,
                            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                        )
                    }
                }
            }
        }
    }
}
