/*
 * Walks a memory region in chunks, launching one IO coroutine per chunk that reads that span of
 * the process at scanner.pid and, on success, passes the bytes and their start address to the
 * scanner's minValue–maxValue range check, which reports matches on the channel; the loop only
 * launches, so the reads run concurrently within the caller's scope.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.MatchInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchRangeReads(
    region: MemoryScanner.MemoryRegions,
    scanner: MemoryScanner,
    context: Context,
    size: Int,
    converter: (ByteArray) -> Number,
    dataType: String,
    channel: SendChannel<MatchInfo>,
    minValue: Number,
    maxValue: Number,
) {
    var addr = region.start
    while (addr < region.end && isActive) {
        // batchStart captures this chunk's start, because the coroutine would otherwise see addr
        // after later increments.
        val batchStart = addr
        val remaining = region.end - addr
        // Regions are read in chunks of at most 100 MiB, each on its own IO coroutine
        val chunkSize = minOf(remaining, 104_857_600L)
        launch(Dispatchers.IO) {
            val result = HGMem().readMem(scanner.pid, batchStart, chunkSize, context)
            if (result.isSuccess) {
                scanner.processChunkBytesRange(result.getOrThrow(), batchStart, size, converter, dataType, channel, minValue, maxValue)
            }
        }
        addr += chunkSize
    }
}
