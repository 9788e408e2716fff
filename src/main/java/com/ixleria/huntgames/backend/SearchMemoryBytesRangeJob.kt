/*
 * Wraps processRegionBytesRange as a single-region job. It forwards size, converter, channel,
 * dataType, minValue and maxValue unchanged for that one region.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.MatchInfo
import java.nio.ByteBuffer
import kotlinx.coroutines.channels.Channel

suspend fun MemoryScanner.searchMemoryBytesRangeJob(
    region: MemoryScanner.MemoryRegions,
    size: Int,
    context: Context,
    channel: Channel<MatchInfo>,
    converter: (ByteBuffer) -> Number,
    dataType: String,
    minValue: Number,
    maxValue: Number
) {
    processRegionBytesRange(region, size, context, channel, converter, dataType, minValue, maxValue)
}
