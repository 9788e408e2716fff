/*
 * Scans one slice of a chunk's start offsets, decodes each value with converter and keeps the
 * values inside an inclusive range. The slice bounds follow the same split as searchChunkPart.
 */
package com.ixleria.huntgames.backend

import com.ixleria.huntgames.ui.menu.MatchInfo
import java.util.UUID

internal fun MemoryScanner.searchRangeChunkPart(
    part: Int,
    baseSize: Int,
    remainder: Int,
    memoryChunk: ByteArray,
    valueSize: Int,
    converter: (ByteArray) -> Number,
    minValue: Number,
    maxValue: Number,
    chunkAddress: Long,
    dataType: String
): List<MatchInfo> {
    // The first `remainder` parts each take one extra offset
    val startIndex = part * baseSize + minOf(part, remainder)
    val endIndex = startIndex + baseSize + (if (part < remainder) 1 else 0)
    val results = mutableListOf<MatchInfo>()

    for (j in startIndex until endIndex) {
        val valueBytesAtAddress = memoryChunk.copyOfRange(j, j + valueSize)
        val valueAtAddress = converter(valueBytesAtAddress)
        // The address is absolute: the chunk start plus the offset.
        val valueAddress = chunkAddress + j

        // Both bounds are inclusive, so with min 5 and max 10 the values 5 and 10 both match. If
        // min is above max, nothing can match.
        if (compareValuesTypeSafe(valueAtAddress, minValue, ">=") && compareValuesTypeSafe(valueAtAddress, maxValue, "<=")) {
            results.add(
                MatchInfo(
                    id = UUID.randomUUID().toString(),
                    address = valueAddress,
                    value = valueAtAddress,
                    dataType = dataType
                )
            )
        }
    }
    return results
}
