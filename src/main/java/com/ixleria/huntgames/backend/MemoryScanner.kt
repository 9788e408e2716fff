/*
 * Finds addresses in a process whose bytes hold a given number, either compared by an operator or
 * within a range. Each search reads /proc/PID/maps afresh and hands the regions to the
 * searchMemoryBytes helpers, which fan out by region and chunk and send each hit into an unlimited
 * Channel. After all jobs join the helpers close the channel, and only then does channel.toList
 * return. Values are encoded little-endian. readerOf picks a decoder from the searched value's
 * runtime type, so hits are decoded in that same type. The typed public searches all funnel into
 * search or searchRange.
 */
package com.ixleria.huntgames.backend

import android.content.Context
import com.ixleria.huntgames.ui.menu.MatchInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.coroutineScope

/** The process that the app scans and writes; the screen sets it. */
var targetPid = 0

/** The little-endian bytes of an Int, Long, Float or Double. */
internal fun Number.toLittleEndian(): ByteArray = when (this) {
    is Int -> ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(this)
    is Long -> ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(this)
    is Float -> ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(this)
    else -> ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(toDouble())
}.array()

/** Parses text as a value of dataType ("int", "long", "float" or "double"); null if it isn't one. */
fun parseValue(text: String, dataType: String): Number? = when (dataType.lowercase()) {
    "int" -> text.trim().toIntOrNull()
    "long" -> text.trim().toLongOrNull()
    "float" -> text.trim().toFloatOrNull()
    "double" -> text.trim().toDoubleOrNull()
    else -> null
}

/**
 * Any Number other than Int, Long or Float is read as a Double. This matches toLittleEndian, which
 * writes such values as 8-byte doubles.
 */
private fun readerOf(value: Number): (ByteBuffer) -> Number = when (value) {
    is Int -> { buffer -> buffer.int }
    is Long -> { buffer -> buffer.long }
    is Float -> { buffer -> buffer.float }
    else -> { buffer -> buffer.double }
}

/**
 * Wraps the array in a little-endian buffer at position 0, so the first bytes are decoded. For
 * example, E8 03 00 00 with the Int reader gives 1000.
 */
private fun ((ByteBuffer) -> Number).onBytes(): (ByteArray) -> Number =
    { bytes -> this(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)) }

class MemoryScanner(val pid: Int) {

    /** One span of the target's memory, as /proc/PID/maps lists it. */
    data class MemoryRegions(val start: Long, val end: Long, val permissions: String, val path: String)

    /** The kinds of region that a search is limited to. */
    enum class MemoryRegion {
        HEAP, STACK, ANONYMOUS, FILE_BACKED, CUSTOM;

        /**
         * HEAP must equal "[heap]" exactly. STACK's prefix also takes paths like "[stack:123]".
         * ANONYMOUS needs an empty path, and FILE_BACKED an absolute one. CUSTOM with an empty
         * filter matches every region, since contains("") is true.
         */
        fun matches(region: MemoryRegions, customFilter: String): Boolean = when (this) {
            HEAP -> region.path == "[heap]"
            STACK -> region.path.startsWith("[stack")
            ANONYMOUS -> region.path.isEmpty()
            FILE_BACKED -> region.path.startsWith("/")
            CUSTOM -> region.path.contains(customFilter)
        }
    }

    /** The target's regions; none when its maps can't be read. Spans past Long.MAX_VALUE are left out. */
    fun readMaps(): List<MemoryRegions> =
        runCatching { File("/proc/$pid/maps").readLines() }.getOrDefault(emptyList()).mapNotNull { line ->
            val fields = line.trim().split(Regex("\\s+"), limit = 6)
            // For "7f00-7f10 r--p 00000000 00:00 0 /lib/x.so", the bounds are 0x7f00 and 0x7f10,
            // fields[1] holds the permissions and fields[5] the path. With limit 6 a path with
            // spaces stays whole, and a missing path becomes "". A bound too big for toLongOrNull
            // drops the whole line.
            val bounds = fields[0].split("-").map { it.toLongOrNull(16) ?: return@mapNotNull null }
            MemoryRegions(bounds[0], bounds[1], fields[1], fields.getOrElse(5) { "" })
        }

    suspend fun searchInt(value: Int, dataType: String, context: Context, regions: List<MemoryRegion>, operator: String = "=", customFilter: String = "") =
        search(value, dataType, context, regions, operator, customFilter)

    suspend fun searchLong(value: Long, dataType: String, context: Context, regions: List<MemoryRegion>, operator: String = "=", customFilter: String = "") =
        search(value, dataType, context, regions, operator, customFilter)

    suspend fun searchFloat(value: Float, dataType: String, context: Context, regions: List<MemoryRegion>, operator: String = "=", customFilter: String = "") =
        search(value, dataType, context, regions, operator, customFilter)

    suspend fun searchDouble(value: Double, dataType: String, context: Context, regions: List<MemoryRegion>, operator: String = "=", customFilter: String = "") =
        search(value, dataType, context, regions, operator, customFilter)

    suspend fun searchIntRange(min: Int, max: Int, dataType: String, context: Context, regions: List<MemoryRegion>, customFilter: String = "") =
        searchRange(min, max, dataType, context, regions, customFilter)

    suspend fun searchLongRange(min: Long, max: Long, dataType: String, context: Context, regions: List<MemoryRegion>, customFilter: String = "") =
        searchRange(min, max, dataType, context, regions, customFilter)

    suspend fun searchFloatRange(min: Float, max: Float, dataType: String, context: Context, regions: List<MemoryRegion>, customFilter: String = "") =
        searchRange(min, max, dataType, context, regions, customFilter)

    suspend fun searchDoubleRange(min: Double, max: Double, dataType: String, context: Context, regions: List<MemoryRegion>, customFilter: String = "") =
        searchRange(min, max, dataType, context, regions, customFilter)

    private suspend fun search(value: Number, dataType: String, context: Context, regions: List<MemoryRegion>, operator: String, customFilter: String): List<MatchInfo> {
        // The encoded value is both the byte pattern to look for and, through its size, the width
        // of each read. For example, an Int gives 4.
        val targetBytes = value.toLittleEndian()
        val channel = Channel<MatchInfo>(Channel.UNLIMITED)
        searchMemoryBytes(readMaps(), regions, customFilter, targetBytes, targetBytes.size, context, channel, readerOf(value), dataType, operator, value)
        return channel.toList()
    }

    private suspend fun searchRange(min: Number, max: Number, dataType: String, context: Context, regions: List<MemoryRegion>, customFilter: String): List<MatchInfo> {
        val channel = Channel<MatchInfo>(Channel.UNLIMITED)
        // The width comes from min's encoding alone, so min and max are expected to share a type,
        // as the callers in this code ensure.
        searchMemoryBytesRange(readMaps(), regions, customFilter, min.toLittleEndian().size, context, channel, readerOf(min), dataType, min, max)
        return channel.toList()
    }

    /**
     * coroutineScope makes this call return only after every read launched for the region has
     * finished. The Range and Chunk variants below work the same way.
     */
    suspend fun processRegionBytes(region: MemoryRegions, targetBytes: ByteArray, size: Int, context: Context, channel: SendChannel<MatchInfo>, converter: (ByteBuffer) -> Number, dataType: String, operator: String, value: Number) =
        coroutineScope {
            launchRegionReads(region, this@MemoryScanner, context, targetBytes, size, converter.onBytes(), dataType, channel, operator, value)
        }

    suspend fun processRegionBytesRange(region: MemoryRegions, size: Int, context: Context, channel: SendChannel<MatchInfo>, converter: (ByteBuffer) -> Number, dataType: String, minValue: Number, maxValue: Number) =
        coroutineScope {
            launchRangeReads(region, this@MemoryScanner, context, size, converter.onBytes(), dataType, channel, minValue, maxValue)
        }

    suspend fun processChunkBytes(memoryChunk: ByteArray, chunkAddress: Long, targetBytes: ByteArray, valueSize: Int, converter: (ByteArray) -> Number, dataType: String, channel: SendChannel<MatchInfo>, operator: String, targetValue: Number) =
        coroutineScope {
            sendChunkMatches(this, memoryChunk, valueSize, converter, operator, targetBytes, chunkAddress, dataType, targetValue, channel)
        }

    suspend fun processChunkBytesRange(memoryChunk: ByteArray, chunkAddress: Long, valueSize: Int, converter: (ByteArray) -> Number, dataType: String, channel: SendChannel<MatchInfo>, minValue: Number, maxValue: Number) =
        coroutineScope {
            sendRangeChunkMatches(this, memoryChunk, valueSize, converter, minValue, maxValue, chunkAddress, dataType, channel)
        }

    /** Reads the one value at address and sends it when it compares true against value. */
    suspend fun searchAdditionalAddresses(address: Long, value: Number, dataType: String, context: Context, channel: SendChannel<MatchInfo>, operator: String) {
        val targetBytes = value.toLittleEndian()
        // Reads just one value's width at the given address. The value goes out on the channel,
        // which this function leaves open.
        readRegionBytes(address, targetBytes.size, context, targetBytes, targetBytes.size, readerOf(value).onBytes(), dataType, channel, operator, value)
    }

    /** Compares as Double when either side is a Float or Double, else as Long. */
    fun compareValuesTypeSafe(a: Number, b: Number, operator: String): Boolean =
        if (a is Float || a is Double || b is Float || b is Double) compareValues(a.toDouble(), b.toDouble(), operator)
        else compareValues(a.toLong(), b.toLong(), operator)

    /** False for an operator other than =, !=, <, >, <= and >=. */
    fun <T : Comparable<T>> compareValues(a: T, b: T, operator: String): Boolean = when (operator) {
        "=" -> a.compareTo(b) == 0
        "!=" -> a.compareTo(b) != 0
        "<" -> a < b
        ">" -> a > b
        "<=" -> a <= b
        ">=" -> a >= b
        else -> false
    }

    /**
     * The caller must keep offset plus targetBytes.size within chunk, or the indexing throws.
     */
    fun matchesTarget(chunk: ByteArray, offset: Int, targetBytes: ByteArray): Boolean =
        targetBytes.indices.all { chunk[offset + it] == targetBytes[it] }
}
