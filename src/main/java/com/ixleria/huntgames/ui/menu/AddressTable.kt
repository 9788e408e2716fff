/*
 * Draws the header and rows of the saved-address table. Both take their widths from columnWeights,
 * so the columns line up. A row only reports clicks, Info presses and freeze toggles through its
 * callbacks and changes no state itself.
 */
package com.ixleria.huntgames.ui.menu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The saved addresses, as Compose state so that the table recomposes when one is added. */
val savedAddresList = mutableStateListOf<AddressInfo>()

/**
 * One weight per column in header order. For example, Address gets 2.8 of the 8.1 total, about 35%
 * of the width.
 */
private val columnWeights = listOf(0.4f, 2.8f, 1.3f, 1f, 1.3f, 1.3f)

@Composable
fun AddressTableHeader() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The last title is blank because that column holds each row's Info button.
        listOf("#", "Address", "Value", "Type", "Frozen", "").forEachIndexed { column, title ->
            Text(title, Modifier.weight(columnWeights[column]), fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun AddressTableRow(
    address: AddressInfo,
    addressIndex: Int,
    onSelect: () -> Unit,
    onInfo: () -> Unit,
    onToggleFreeze: (AddressInfo, Boolean) -> Unit
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shown one-based, so index 0 reads "1".
        Text("${addressIndex + 1}", Modifier.weight(columnWeights[0]))
        Text("0x%X".format(address.matchInfo.address), Modifier.weight(columnWeights[1]))
        Text(address.matchInfo.value.toString(), Modifier.weight(columnWeights[2]))
        Text(address.numType, Modifier.weight(columnWeights[3]))
        // Shows isFrozen as of the last recomposition and passes the requested state to
        // onToggleFreeze instead of setting it.
        Switch(address.isFrozen, { onToggleFreeze(address, it) }, Modifier.weight(columnWeights[4]))
        TextButton(onInfo, Modifier.weight(columnWeights[5])) { Text("Info") }
    }
}
