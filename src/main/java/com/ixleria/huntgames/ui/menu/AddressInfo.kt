/*
 * Holds a MatchInfo, a numType string and a frozen flag that Compose can observe.
 */
package com.ixleria.huntgames.ui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AddressInfo(
    val matchInfo: MatchInfo,
    val numType: String
) {
    /**
     * Composables that read this flag recompose when it changes, and it starts false.
     */
    var isFrozen by mutableStateOf(false)
}
