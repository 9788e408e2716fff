/*
 * Narrows earlier scan matches to those whose current value in the scanned process passes a
 * comparison against a query. run takes the operator and value from the query, starts one async
 * comparison per match in the caller's scope, and keeps the matches that passed, in input order.
 * Each comparison reads the match's bytes through HGMem, decodes them little-endian by data type
 * and passes both values to scanner.compareValues.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import android.util.Log
import com.ixleria.huntgames.ui.menu.MatchInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class FilterMatchesTask(
    private val targetValue: String,
    private val operator: String,
    private val matches: List<MatchInfo>,
    private val scanner: MemoryScanner,
    private val context: Context
) {

    suspend fun run(scope: CoroutineScope): List<MatchInfo> {
        // An operator prefix in the query (e.g. "<1200") overrides the given operator
        val regex = Regex("([<>=!]+)(.+)")
        // The operator group is greedy, so ">=1200" gives operator ">=" and value "1200"; a lone
        // "<" has nothing for the value group, so the whole text is used with the given operator.
        val parsed = regex.find(targetValue.trim())
        val currentOperator = parsed?.groupValues?.get(1) ?: operator
        val currentValue = parsed?.groupValues?.get(2)?.trim() ?: targetValue.trim()

        val deferredResults = matches.map { match ->
            scope.async { compareMatch(match, currentValue, currentOperator) }
        }

        return deferredResults.awaitAll()
            .filter { it.first }
            .map { it.second }
    }

    private suspend fun compareMatch(
        match: MatchInfo,
        valueStr: String,
        actualOperator: String
    ): Pair<Boolean, MatchInfo> {
        // The type name is matched case-insensitively; any other type never passes.
        return when (match.dataType.lowercase()) {
            "int" -> compareRead(match, 4, valueStr, actualOperator,
                read = { it.int },
                parse = { it.toIntOrNull() }
            )

            "long" -> compareRead(match, 8, valueStr, actualOperator,
                read = { it.long },
                parse = { it.toLongOrNull() }
            )

            "float" -> compareRead(match, 4, valueStr, actualOperator,
                read = { it.float },
                parse = { it.toFloatOrNull() }
            )

            "double" -> compareRead(match, 8, valueStr, actualOperator,
                read = { it.double },
                parse = { it.toDoubleOrNull() }
            )

            else -> false to match
        }
    }

    /**
     * size must equal the number of bytes that read consumes, e.g. 4 for int and float.
     */
    private suspend fun <T : Comparable<T>> compareRead(
        match: MatchInfo,
        size: Int,
        valueStr: String,
        actualOperator: String,
        read: (ByteBuffer) -> T,
        parse: (String) -> T?
    ): Pair<Boolean, MatchInfo> {
        val result = HGMem().readMem(scanner.pid, match.address, size.toLong(), context)
        // A failed read drops the match instead of failing the whole filter.
        val bytes = result.getOrNull() ?: return false to match

        // Without this check, a short read would underflow the buffer inside read.
        if (bytes.size < size) return false to match

        return try {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val memoryValue = read(buffer)
            val queryValue = parse(valueStr)

            // A query that does not parse for this type, e.g. "12.5" for an int match, excludes
            // the match.
            if (queryValue != null) {
                scanner.compareValues(memoryValue, queryValue, actualOperator) to match
            } else {
                false to match
            }
        } catch (e: Exception) {
            Log.e("MemoryScanner", "Error comparing values: ${e.message}", e)
            false to match
        }
    }
}
