/*
 * Hands every saved address and the input to one Hunt writeall call.
 */
package com.ixleria.huntgames.ui.menu

import com.ixleria.huntgames.backend.Hunt

suspend fun writeAddresses(input: String, context: android.content.Context) {
    Hunt().writeall(savedAddresList, input, context)
}
