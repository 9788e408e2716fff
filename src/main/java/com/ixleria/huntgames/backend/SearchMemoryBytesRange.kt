/*
 * The range counterpart of searchMemoryBytes. It launches one job per readable region of the
 * chosen kinds, each sending values between minValue and maxValue to a shared channel. It waits
 * for all the jobs and then closes the channel, which lets a caller's toList finish. A null kind
 * list means every readable region, whatever its kind.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.MatchInfo
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun MemoryScanner.searchMemoryBytesRange(
    memoryRegions: List<MemoryScanner.MemoryRegions>,
    regions: List<MemoryScanner.MemoryRegion>?,
    customFilter: String,
    size: Int,
    context: Context,
    channel: Channel<MatchInfo>,
    converter: (ByteBuffer) -> Number,
    dataType: String,
    minValue: Number,
    maxValue: Number
): Boolean = coroutineScope {
    // As searchMemoryBytes: readable regions of the chosen kinds, one job each, then the channel closes.
    memoryRegions
        .filter { region -> region.permissions.contains("r") && (regions == null || regions.any { it.matches(region, customFilter) }) }
        .map { region ->
            launch(Dispatchers.Default) {
                // All jobs send into the same channel, and since the callers create it unlimited,
                // a send never waits on the reader.
                searchMemoryBytesRangeJob(region, size, context, channel, converter, dataType, minValue, maxValue)
            }
        }
        .joinAll()
    // Closing comes only after joinAll, so no job can send into a closed channel. The Boolean
    // returned is the result of close().
    channel.close()
}
