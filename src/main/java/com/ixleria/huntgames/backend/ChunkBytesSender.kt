/*
 * Searches one chunk of memory bytes for values that match a target under an operator, splitting
 * the start offsets across parallel coroutines on Dispatchers.Default, each running
 * searchChunkPart on its own slice. Matches are sent to the channel only after every slice has
 * finished.
 */
package com.ixleria.huntgames.backend

import com.ixleria.huntgames.ui.menu.MatchInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel

internal suspend fun MemoryScanner.sendChunkMatches(
    scope: CoroutineScope,
    memoryChunk: ByteArray,
    valueSize: Int,
    converter: (ByteArray) -> Number,
    operator: String,
    targetBytes: ByteArray,
    chunkAddress: Long,
    dataType: String,
    targetValue: Number,
    channel: SendChannel<MatchInfo>
) {
    // A value can start at every offset from 0 to size - valueSize.
    val searchRange = memoryChunk.size - valueSize + 1
    // A chunk shorter than one value yields no matches.
    if (searchRange <= 0) return

    // Twice the processor count; when searchRange is smaller than this, baseSize is 0 and only the
    // first remainder parts get any offset.
    val numParts = Runtime.getRuntime().availableProcessors() * 2
    val baseSize = searchRange / numParts
    // For searchRange 10 and 4 parts, baseSize is 2 and remainder 2, so the slices are 0..2, 3..5,
    // 6..7 and 8..9.
    val remainder = searchRange % numParts

    val tasks = (0 until numParts).map { part ->
        scope.async(Dispatchers.Default) {
            searchChunkPart(
                part, baseSize, remainder,
                memoryChunk, valueSize, converter, operator, targetBytes,
                chunkAddress, dataType, targetValue
            )
        }
    }
    tasks.awaitAll().flatten().forEach { match ->
        try {
            // A closed channel is caught for each match, so the loop keeps going but drops every
            // later match too.
            channel.send(match)
        } catch (e: ClosedSendChannelException) {
        }
    }
}
