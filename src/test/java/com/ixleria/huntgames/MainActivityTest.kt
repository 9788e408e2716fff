/*
 * Compose tests of MainActivity under Robolectric. One drives the full flow against the stub game:
 * search, refine after a hit, save the match, freeze it with the switch, unfreeze it and write a
 * new value. The other fills the saved list directly and checks the table, the selection line and
 * the Info line. clickAndWaitFor polls for up to a minute for the expected text.
 */
package com.ixleria.huntgames

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixleria.huntgames.ui.menu.AddressInfo
import com.ixleria.huntgames.ui.menu.MatchInfo
import com.ixleria.huntgames.ui.menu.savedAddresList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun clear() = savedAddresList.clear()

    private fun clickAndWaitFor(button: String, text: String) {
        rule.onNodeWithText(button).performClick()
        rule.waitForIdle()
        // waitUntil throws when the text has not appeared within 60 seconds.
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun searchRefineSaveFreezeAndWriteAgainstTheGame() = Game().use { game ->
        val int = "0x%X".format(game.address("int"))
        // With a blank query, Search returns at once and the count stays at 0.
        clickAndWaitFor("Search", "0 matches")

        rule.onNodeWithText("Process id").performTextInput("${game.pid}")
        val query = rule.onNodeWithText("Value, <value, min~max or a;b:offset")
        query.performTextInput("1500000000")
        // The default kinds exclude CUSTOM, so this scan covers heap, stack, anonymous and
        // file-backed regions.
        clickAndWaitFor("Search", "1 matches")
        game.send("hit")
        query.performTextReplacement("1499999993")
        // Refine keeps only what now holds the new value, leaving the one address.
        clickAndWaitFor("Refine", "1 matches")

        // The row text begins with the hex address, so a substring match finds it, and clicking it
        // saves the match.
        rule.onNodeWithText(int, substring = true).performClick()
        rule.waitUntil(5_000) { savedAddresList.size == 1 }
        // The only toggleable node is the switch of the single saved row. The value surviving a
        // hit is what shows the freeze took hold.
        rule.onNode(isToggleable()).performClick()
        Thread.sleep(200)
        game.send("hit")
        Thread.sleep(200)
        assertEquals("1499999993", game.value("int"))

        // Switched off before writing, since a still-running freeze would keep putting the held
        // value back over 777.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("New value").performTextInput("777")
        rule.onNodeWithText("Write").performClick()
        rule.waitUntil(5_000) { game.value("int") == "777" }
    }

    @Test
    fun tableShowsSavedAddressesAndSetsSelectionAndInfo() {
        savedAddresList.addAll(listOf(
            AddressInfo(MatchInfo("a", 0x10, 5, "int"), "int"),
            AddressInfo(MatchInfo("b", 0x20, 2.5, "double"), "double")
        ))
        rule.onNodeWithText("Address").assertExists()
        assertEquals(2, rule.onAllNodesWithText("Info").fetchSemanticsNodes().size)
        // Row b is the second row, so the selection line reads 2.
        rule.onNodeWithText("0x20").performClick()
        rule.onNodeWithText("Selected row: 2").assertExists()
        // The first Info button belongs to row a, so the Info line shows its address, value and
        // type.
        rule.onAllNodesWithText("Info")[0].performClick()
        rule.onNodeWithText("Info: 0x10  5  int").assertExists()
    }
}
