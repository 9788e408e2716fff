/*
 * Scans readable memory regions in parallel on the Default dispatcher. Each job sends its matches
 * to the caller's channel, and the channel is closed once every job finishes.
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

suspend fun MemoryScanner.searchMemoryBytes(
    memoryRegions: List<MemoryScanner.MemoryRegions>,
    regions: List<MemoryScanner.MemoryRegion>?,
    customFilter: String,
    targetBytes: ByteArray,
    size: Int,
    context: Context,
    channel: Channel<MatchInfo>,
    converter: (ByteBuffer) -> Number,
    dataType: String,
    operator: String,
    value: Number
): Boolean = coroutineScope {
    val scanRegions = memoryRegions.filter { it.permissions.contains("r") }
    // A null regions list keeps every readable region. Otherwise a region stays only if some entry
    // matches it under customFilter.
    val filteredRegions = scanRegions.filter { scanRegion ->
        regions == null || regions.any { it.matches(scanRegion, customFilter) }
    }

    val jobs = filteredRegions.map { region ->
        launch(Dispatchers.Default) {
            searchMemoryBytesJob(region, targetBytes, size, context, channel, converter, dataType, operator, value)
        }
    }
    jobs.joinAll()
    // This closes the caller's channel, so nothing can be sent to it afterward. The result is
    // close's Boolean, which is true only if this call did the closing.
    channel.close()
}
