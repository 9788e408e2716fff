/*
 * Walks a region in chunks of at most 100 MiB, one IO coroutine each, reading that span of the
 * process at scanner.pid and passing successful reads with their start address to the scanner's
 * comparison against targetBytes and targetValue under operator, which sends matches to the
 * channel.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.MatchInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchRegionReads(
    region: MemoryScanner.MemoryRegions,
    scanner: MemoryScanner,
    context: Context,
    targetBytes: ByteArray,
    size: Int,
    converter: (ByteArray) -> Number,
    dataType: String,
    channel: SendChannel<MatchInfo>,
    operator: String,
    targetValue: Number,
) {
    var addr = region.start
    // Once the scope is cancelled, isActive stops further chunks from being launched.
    while (addr < region.end && isActive) {
        val batchStart = addr
        // remaining caps the last chunk: a 250 MiB region yields chunks of 100, 100 and 50 MiB.
        val remaining = region.end - addr
        // Regions are read in chunks of at most 100 MiB, each on its own IO coroutine
        val chunkSize = minOf(remaining, 104_857_600L)
        launch(Dispatchers.IO) {
            val result = HGMem().readMem(scanner.pid, batchStart, chunkSize, context)
            // A failed read skips only this chunk; other chunks are still scanned.
            if (result.isSuccess) {
                scanner.processChunkBytes(
                    result.getOrThrow(),
                    batchStart,
                    targetBytes,
                    size,
                    converter,
                    dataType,
                    channel,
                    operator,
                    targetValue,
                )
            }
        }
        addr += chunkSize
    }
}
