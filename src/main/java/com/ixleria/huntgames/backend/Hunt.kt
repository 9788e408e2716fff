/*
 * Freezes a saved address by writing back the bytes it held at freeze time every 50 ms until its
 * isFrozen flag turns false. It can also write one typed-in value to many addresses. Both work on
 * targetPid through HGMem on Dispatchers.IO. unfreezeAddress only clears the flag, and the freeze
 * loop sees it on its next turn.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.AddressInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Writes and freezes saved addresses in the target process (targetPid).
 */
class Hunt {

    /** Marks addr frozen and, while it stays frozen, writes back the value it held when frozen. */
    suspend fun freezeAddress(addr: AddressInfo, context: Context) {
        addr.isFrozen = true
        withContext(Dispatchers.IO) {
            // The width is 8 bytes for long and double and 4 for anything else, and the type name
            // is compared case-insensitively.
            val size = if (addr.numType.lowercase() in listOf("long", "double")) 8L else 4L
            // An address that can't be read can't be held: it is unfrozen at once.
            val held = HGMem().readMem(targetPid, addr.matchInfo.address, size, context).getOrNull()
                ?: return@withContext unfreezeAddress(addr)
            // The loop ends only when another caller clears isFrozen, and a failed write does not
            // stop it.
            while (addr.isFrozen) {
                HGMem().writeMem(targetPid, addr.matchInfo.address, held, context)
                delay(FREEZE_INTERVAL_MS)
            }
        }
    }

    fun unfreezeAddress(addr: AddressInfo) {
        addr.isFrozen = false
    }

    /** Writes input to each address in its own type; an address whose type input doesn't parse as is left alone. */
    suspend fun writeall(addresses: List<AddressInfo>, input: String, context: Context) = withContext(Dispatchers.IO) {
        for (address in addresses.toList()) {
            // Each address parses the input in its own type. "1.5" is null for an int, so the int
            // is skipped while a float takes 1.5.
            val bytes = parseValue(input, address.numType)?.toLittleEndian() ?: continue
            HGMem().writeMem(targetPid, address.matchInfo.address, bytes, context)
        }
    }

    private companion object {
        const val FREEZE_INTERVAL_MS = 50L
    }
}
