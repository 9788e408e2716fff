/*
 * Tests MemoryScanner and its helpers against the stub game's values. Most searches use only the
 * CUSTOM kind with filter "huntgame", so they cover just the regions whose path contains that
 * text. The game's addresses are read once into at, and results are compared with them. The tests
 * cover each type, the operators, region kinds, inclusive ranges, group de-duplication, refine, a
 * single read and bad input.
 */
package com.ixleria.huntgames

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixleria.huntgames.backend.FilterMatchesTask
import com.ixleria.huntgames.backend.MemoryScanner
import com.ixleria.huntgames.backend.MemoryScanner.MemoryRegion
import com.ixleria.huntgames.backend.searchGroupValues
import com.ixleria.huntgames.ui.menu.MatchInfo
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryScannerTest {
    private val game = Game()
    private val scanner = MemoryScanner(game.pid)
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Without a customFilter, CUSTOM would match every region, since every path contains "".
     */
    private val page = listOf(MemoryRegion.CUSTOM)
    private val at = game.send("p").mapValues { it.value.first }

    @After
    fun stop() = game.close()

    private val List<MatchInfo>.addresses get() = map { it.address }

    @Test
    fun valueSearchFindsEachTypeAtItsAddress() = runBlocking {
        // Each search must find exactly one address, the game's own.
        assertEquals(listOf(at["int"]), scanner.searchInt(1500000000, "int", context, page, customFilter = "huntgame").addresses)
        assertEquals(listOf(at["long"]), scanner.searchLong(9000000000123, "long", context, page, customFilter = "huntgame").addresses)
        assertEquals(listOf(at["float"]), scanner.searchFloat(2.75f, "float", context, page, customFilter = "huntgame").addresses)
        // The double fills the last bytes of its region.
        assertEquals(listOf(at["double"]), scanner.searchDouble(12345.5, "double", context, page, customFilter = "huntgame").addresses)
    }

    @Test
    fun compareOperatorsFindByTheOperator() = runBlocking {
        // The same target splits the rows differently for each operator, so one row can be on
        // opposite sides of two searches.
        val below = scanner.searchInt(4242, "int", context, page, "<", "huntgame").addresses
        assertTrue(at["row2"] in below && at["row4"] in below && at["row0"] !in below)
        val atLeast = scanner.searchInt(4242, "int", context, page, ">=", "huntgame").addresses
        assertTrue(at["row0"] in atLeast && at["int"] in atLeast && at["row2"] !in atLeast)
        val other = scanner.searchInt(4242, "int", context, page, "!=", "huntgame").addresses
        assertTrue(at["row2"] in other && at["row0"] !in other)
    }

    @Test
    fun regionKindsLimitTheSearch() = runBlocking {
        val kinds = MemoryRegion.entries - MemoryRegion.CUSTOM
        assertTrue(at["int"] in scanner.searchInt(1500000000, "int", context, kinds).addresses)
        // Leaving out FILE_BACKED loses the value, so the game's values live in a file-backed
        // mapping.
        assertTrue(scanner.searchInt(1500000000, "int", context, kinds - MemoryRegion.FILE_BACKED).isEmpty())
        // A filter that no path contains leaves no regions to scan.
        assertTrue(scanner.searchInt(1500000000, "int", context, page, customFilter = "no such region").isEmpty())
    }

    @Test
    fun rangeSearchIncludesBothEnds() = runBlocking {
        // Both bounds, 77 and 4242, are inclusive.
        val found = scanner.searchIntRange(77, 4242, "int", context, page, "huntgame").addresses
        assertTrue(found.containsAll(listOf(at["row0"], at["row1"], at["row3"], at["row4"])))
        assertFalse(at["row2"] in found || at["int"] in found)
        // The double fills the last bytes of its region.
        assertEquals(listOf(at["double"]), scanner.searchDoubleRange(12345.0, 12346.0, "double", context, page, "huntgame").addresses)
    }

    @Test
    fun groupSearchFindsEachValueOncePerAddress() = runBlocking {
        // Uses the FILE_BACKED kind in place of page. The last assertion checks that no address
        // appears twice.
        val found = scanner.searchGroupValues("4242;77:2", "int", context, listOf(MemoryRegion.FILE_BACKED), "=").addresses
        assertTrue(found.containsAll(listOf(at["row0"], at["row1"], at["row3"], at["row4"])))
        assertFalse(at["row2"] in found)
        assertEquals(found.size, found.toSet().size)
    }

    @Test
    fun refineKeepsWhatStillComparesTrue() = runBlocking {
        // Two searches are combined. After the hit, only the int holds 1499999993.
        val matches = scanner.searchInt(1500000000, "int", context, page, customFilter = "huntgame") +
            scanner.searchInt(4242, "int", context, page, customFilter = "huntgame")
        game.send("hit")
        val kept = FilterMatchesTask("1499999993", "=", matches, scanner, context).run(this)
        assertEquals(listOf(at["int"]), kept.addresses)
        // The operator in the query overrides the one given.
        val below = FilterMatchesTask("<5000", ">", matches, scanner, context).run(this)
        assertEquals(listOf(at["row0"], at["row1"], at["row3"]), below.addresses)
    }

    @Test
    fun oneValueReadFindsTheValue() = runBlocking {
        val channel = Channel<MatchInfo>(Channel.UNLIMITED)
        scanner.searchAdditionalAddresses(at.getValue("row1"), 4242, "int", context, channel, "=")
        // toList returns only once the channel is closed, so the test closes it after the single
        // read.
        channel.close()
        assertEquals(listOf(at["row1"]), channel.toList().addresses)
    }

    @Test
    fun badQueriesAndTargetsFindNothing() = runBlocking {
        assertTrue(scanner.searchGroupValues("abc", "int", context, page, "=").isEmpty())
        // No process has this pid, so its maps can't be read, readMaps returns nothing and no
        // region is scanned.
        assertTrue(MemoryScanner(Int.MAX_VALUE).searchInt(4242, "int", context, page).isEmpty())
        // "1.5" is not an int, so refining int matches with it keeps nothing.
        assertTrue(FilterMatchesTask("1.5", "=", scanner.searchInt(4242, "int", context, page, customFilter = "huntgame"), scanner, context).run(this).isEmpty())
    }
}
