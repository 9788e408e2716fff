/*
 * Runs one concurrent search per value in a semicolon-separated group, with every value sharing
 * one offset. All matches go into one unbounded channel and come back as a list with one entry per
 * address.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.MatchInfo
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun MemoryScanner.searchGroupValues(
    groupQuery: String,
    dataType: String,
    context: Context,
    regions: List<MemoryScanner.MemoryRegion>,
    operator: String
): List<MatchInfo> = coroutineScope {
    // Query format: "value1;value2;...:offset", the offset defaults to 0
    val groupValues = groupQuery.split(":")[0]
    // The text after the first colon must parse as an Int, or the offset falls back to 0. For
    // example, "5;7:8" gives 8 and "5;7:x" gives 0.
    val offset = if (groupQuery.contains(":")) groupQuery.split(":")[1].toIntOrNull() ?: 0 else 0
    val values = groupValues.split(";").filter { it.isNotEmpty() }.map { it.trim() }

    val channel = Channel<MatchInfo>(Channel.UNLIMITED)

    val jobs = values.map { valueStr ->
        launch {
            searchGroupValuesJob(dataType, this@searchGroupValues, valueStr, context, regions, operator, offset, channel)
        }
    }
    jobs.joinAll()
    // The channel is closed only after every job has joined, so toList below can finish instead of
    // suspending forever.
    channel.close()

    val allResults = channel.toList()
    // When several values hit the same address, only the first match received is kept.
    allResults.distinctBy { it.address }
}
