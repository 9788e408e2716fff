/*
 * Parses the user-entered value as the chosen numeric type, runs the matching scanner search over
 * the given regions and sends each match into resultChannel. When range is positive, it then
 * probes range neighbouring slots on each side of every match, spaced by the type's width, and
 * passes the match's own value and the same channel to searchAdditionalAddresses. Any exception,
 * including a parse failure, is logged and ends the search.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import android.util.Log
import com.ixleria.huntgames.ui.menu.MatchInfo
import kotlinx.coroutines.channels.Channel

suspend fun searchGroupValuesJob(
    dataType: String,
    scanner: MemoryScanner,
    valueStr: String,
    context: Context,
    regions: List<MemoryScanner.MemoryRegion>,
    operator: String,
    range: Int,
    resultChannel: Channel<MatchInfo>
) {
    // A value that does not parse as the type, such as "abc" for int, throws NumberFormatException
    // and is caught below, so nothing is sent.
    try {
        // An unknown type gives an empty list, so the loop below does nothing.
        val results = when (dataType.lowercase()) {
            "int" -> scanner.searchInt(
                valueStr.toInt(), dataType, context, regions, operator = operator
            )

            "float" -> scanner.searchFloat(
                valueStr.toFloat(), dataType, context, regions, operator = operator
            )

            "long" -> scanner.searchLong(
                valueStr.toLong(), dataType, context, regions, operator = operator
            )

            "double" -> scanner.searchDouble(
                valueStr.toDouble(), dataType, context, regions, operator = operator
            )

            else -> emptyList()
        }

        for (result in results) {
            resultChannel.send(result) // Send initial result to the channel

            // Use searchAdditionalAddresses to find additional addresses within range
            if (range > 0) {
                // Neighbours are compared against this match's value, not the parsed valueStr.
                val value = when (dataType.lowercase()) {
                    "int" -> result.value.toInt()
                    "float" -> result.value.toFloat()
                    "long" -> result.value.toLong()
                    "double" -> result.value.toDouble()
                    else -> continue
                }

                // The step in bytes is the width of the type: 4 for int or float, 8 for long or
                // double.
                val increment = when (dataType.lowercase()) {
                    "int", "float" -> 4
                    "long", "double" -> 8
                    else -> continue
                }

                // Example: with range 2 and an int match at 0x1000, the probes go to 0x1004,
                // 0xFFC, 0x1008 and 0xFF8, in that order.
                for (i in 1..range) {
                    scanner.searchAdditionalAddresses(
                        result.address + (i * increment),
                        value,
                        dataType,
                        context,
                        resultChannel,
                        operator
                    )
                    scanner.searchAdditionalAddresses(
                        result.address - (i * increment),
                        value,
                        dataType,
                        context,
                        resultChannel,
                        operator
                    )
                }
            }
        }
    } catch (e: Exception) {
        // Results already sent stay in the channel, but the remaining matches and probes are
        // skipped, and this function does not close the channel.
        Log.e("MemoryScanner", "Error searching for value $valueStr with operator $operator: ${e.message}")
    }
}
