/*
 * Reads readSize bytes at chunkAddress from process pid through HGMem and passes them, with the
 * search settings, on to processChunkBytes.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.MatchInfo
import kotlinx.coroutines.channels.SendChannel

internal suspend fun MemoryScanner.readRegionBytes(
    chunkAddress: Long,
    readSize: Int,
    context: Context,
    targetBytes: ByteArray,
    valueSize: Int,
    converter: (ByteArray) -> Number,
    dataType: String,
    channel: SendChannel<MatchInfo>,
    operator: String,
    targetValue: Number
) {
    val result = HGMem().readMem(pid, chunkAddress, readSize.toLong(), context)
    // A failed read is skipped quietly, so an unreadable region adds no matches and raises no
    // error.
    if (result.isSuccess) {
        val memoryChunk = result.getOrThrow()
        processChunkBytes(
            memoryChunk,
            chunkAddress,
            targetBytes,
            valueSize,
            converter,
            dataType,
            channel,
            operator,
            targetValue
        )
    }
}
