/*
 * Tests writing and freezing against the running stub game. Each test starts a game, points
 * targetPid at it and builds saved entries for its int and float. stop clears the shared saved
 * list and ends the game, so each test starts clean.
 */
package com.ixleria.huntgames

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixleria.huntgames.backend.Hunt
import com.ixleria.huntgames.backend.targetPid
import com.ixleria.huntgames.ui.menu.AddressInfo
import com.ixleria.huntgames.ui.menu.MatchInfo
import com.ixleria.huntgames.ui.menu.savedAddresList
import com.ixleria.huntgames.ui.menu.writeAddresses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HuntTest {
    /**
     * Set during construction so that Hunt and writeAddresses act on this test's game.
     */
    private val game = Game().also { targetPid = it.pid }
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val int = saved("int", 1500000000)
    private val float = saved("float", 2.75f)

    /**
     * The type name serves as the id, the data type and the numeric type. The value is the one
     * given, not re-read from the game.
     */
    private fun saved(type: String, value: Number) = AddressInfo(MatchInfo(type, game.address(type), value, type), type)

    @After
    fun stop() {
        savedAddresList.clear()
        game.close()
    }

    @Test
    fun writeAllWritesEachAddressInItsOwnType() = runBlocking {
        savedAddresList.addAll(listOf(int, float))
        // The same "42" is parsed per entry, so the float holds 42.0.
        writeAddresses("42", context)
        assertEquals("42", game.value("int"))
        assertEquals("42.0", game.value("float"))
    }

    @Test
    fun frozenAddressKeepsItsValueUntilUnfrozen() = runBlocking {
        // Runs on IO because the freeze loop never ends on its own. It ends only after
        // unfreezeAddress, which is why join comes after that call.
        val freeze = launch(Dispatchers.IO) { Hunt().freezeAddress(int, context) }
        // The pauses let the freeze take its first read and let at least one write-back land after
        // the hit.
        Thread.sleep(200)
        game.send("hit")
        Thread.sleep(200)
        assertEquals("1500000000", game.value("int"))
        Hunt().unfreezeAddress(int)
        freeze.join()
        // Once the loop has stopped, a hit changes the int again, showing the freeze is really
        // off.
        assertEquals("1499999993", game.send("hit").getValue("int").second)
    }

    @Test
    fun valueThatDoesNotParseChangesNothing() = runBlocking {
        savedAddresList.addAll(listOf(int, float))
        writeAddresses("abc", context)
        writeAddresses("", context)
        // "abc" and "" parse as neither type. "1.5" parses only as a float, so the int keeps its
        // value.
        writeAddresses("1.5", context)
        assertEquals("1500000000", game.value("int"))
        assertEquals("1.5", game.value("float"))
    }
}
