/*
 * Splits a chunk in parallel the same way as sendChunkMatches, but each slice runs
 * searchRangeChunkPart and keeps the values between minValue and maxValue. Matches from all slices
 * are collected first and then sent, and a closed channel is swallowed on each send.
 */
package com.ixleria.huntgames.backend

import com.ixleria.huntgames.ui.menu.MatchInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel

internal suspend fun MemoryScanner.sendRangeChunkMatches(
    scope: CoroutineScope,
    memoryChunk: ByteArray,
    valueSize: Int,
    converter: (ByteArray) -> Number,
    minValue: Number,
    maxValue: Number,
    chunkAddress: Long,
    dataType: String,
    channel: SendChannel<MatchInfo>
) {
    // A value can start at every offset from 0 to size - valueSize.
    val searchRange = memoryChunk.size - valueSize + 1
    // Chunks shorter than valueSize give no matches.
    if (searchRange <= 0) return

    // Twice the processor count, so a chunk with fewer offsets than parts leaves the later parts
    // empty.
    val numParts = Runtime.getRuntime().availableProcessors() * 2
    val baseSize = searchRange / numParts
    val remainder = searchRange % numParts

    val tasks = (0 until numParts).map { part ->
        scope.async(Dispatchers.Default) {
            searchRangeChunkPart(
                part, baseSize, remainder,
                memoryChunk, valueSize, converter,
                minValue, maxValue, chunkAddress, dataType
            )
        }
    }
    // awaitAll returns results in part order, and the parts cover consecutive offsets, so flatten
    // keeps the addresses ascending.
    tasks.awaitAll().flatten().forEach { match ->
        try {
            channel.send(match)
        } catch (e: ClosedSendChannelException) {
        }
    }
}
