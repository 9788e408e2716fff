/*
 * Reads or writes raw bytes at an address of another process through /proc/PID/mem, returning
 * every failure as a Result.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import java.io.RandomAccessFile

/**
 * Reads and writes the memory of another process through /proc/PID/mem.
 */
class HGMem {

    /**
     * readFully throws on a short read, so a partial read becomes a failure and never returns a
     * short array.
     */
    fun readMem(pid: Int, address: Long, size: Long, context: Context): Result<ByteArray> = runCatching {
        RandomAccessFile("/proc/$pid/mem", "r").use { mem ->
            mem.seek(address)
            ByteArray(size.toInt()).also { mem.readFully(it) }
        }
    }

    fun writeMem(pid: Int, address: Long, bytes: ByteArray, context: Context): Result<Unit> = runCatching {
        RandomAccessFile("/proc/$pid/mem", "rw").use { mem ->
            mem.seek(address)
            mem.write(bytes)
        }
    }
}
