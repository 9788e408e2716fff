/*
 * Scans one slice of a chunk's start offsets, decoding the value at each offset with converter.
 * For "=" it compares the raw bytes through matchesTarget, and for any other operator it compares
 * the decoded number with targetValue through compareValuesTypeSafe. Each hit becomes a MatchInfo
 * with a fresh random UUID and an absolute address.
 */
package com.ixleria.huntgames.backend

import com.ixleria.huntgames.ui.menu.MatchInfo
import java.util.UUID

internal fun MemoryScanner.searchChunkPart(
    part: Int,
    baseSize: Int,
    remainder: Int,
    memoryChunk: ByteArray,
    valueSize: Int,
    converter: (ByteArray) -> Number,
    operator: String,
    targetBytes: ByteArray,
    chunkAddress: Long,
    dataType: String,
    targetValue: Number
): List<MatchInfo> {
    // The first `remainder` parts each take one extra offset
    val startIndex = part * baseSize + minOf(part, remainder)
    // For part 2 of 4 over 10 offsets, start is 2*2+2 = 6 and end is 6+2+0 = 8.
    val endIndex = startIndex + baseSize + (if (part < remainder) 1 else 0)
    val results = mutableListOf<MatchInfo>()

    for (j in startIndex until endIndex) {
        // j + valueSize never runs past the chunk end, since offsets stop at size - valueSize.
        val valueBytesAtAddress = memoryChunk.copyOfRange(j, j + valueSize)
        // The value is decoded even for "=", because the match records it.
        val valueAtAddress = converter(valueBytesAtAddress)
        val valueAddress = chunkAddress + j

        if (operator == "=") {
            if (matchesTarget(memoryChunk, j, targetBytes)) {
                results.add(
                    MatchInfo(
                        id = UUID.randomUUID().toString(),
                        address = valueAddress,
                        value = valueAtAddress,
                        dataType = dataType
                    )
                )
            }
        } else {
            if (compareValuesTypeSafe(valueAtAddress, targetValue, operator)) {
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
    }
    return results
}
