/*
 * Checks that the splash gives way to Home, with its tabs and rows filled from the services
 * StandInsRule starts. Rule order 0 then 1 has those services running before MainActivity
 * launches.
 */
package com.evrafen

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = appComposeRule()

    @Test
    fun splashGivesWayToHomeWithTheStandInsTitles() {
        // This is checked before any await moves the clocks, while the splash is still the screen
        // shown.
        rule.onNodeWithText("Evrafen").assertExists()
        rule.await { rule.onAllNodesWithText("Trending Now").fetchSemanticsNodes().isNotEmpty() }
        listOf("HOME", "DISCOVER", "LIBRARY").forEach { rule.onNodeWithText(it).assertExists() }
        rule.await { rule.onAllNodesWithText("Circuit City").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Gali Gali Detectives").fetchSemanticsNodes().isNotEmpty().let(::check)
    }
}
