/*
 * Wraps processRegionBytes as the single-region job that searchMemoryBytes launches. Every
 * argument is passed through unchanged, so each coroutine handles exactly one region.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.MatchInfo
import java.nio.ByteBuffer
import kotlinx.coroutines.channels.Channel

suspend fun MemoryScanner.searchMemoryBytesJob(
    region: MemoryScanner.MemoryRegions,
    targetBytes: ByteArray,
    size: Int,
    context: Context,
    channel: Channel<MatchInfo>,
    converter: (ByteBuffer) -> Number,
    dataType: String,
    operator: String,
    value: Number
) {
    processRegionBytes(region, targetBytes, size, context, channel, converter, dataType, operator, value)
}
