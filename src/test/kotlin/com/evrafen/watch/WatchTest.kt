package com.evrafen.watch

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.C
import androidx.media3.common.Player
import com.evrafen.StandInsRule
import com.evrafen.appComposeRule
import com.evrafen.await
import com.evrafen.data.db.AppDatabase
import com.evrafen.data.scraper.StreamScraperEngine
import com.evrafen.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    /**
     * In JUnit a lower order makes the rule outer, so this rule's setup runs first and its
     * teardown runs last.
     */
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val subscriber = object : ExternalResource() {
        override fun before() = activeSubscriber()
    }
    @get:Rule(order = 2) val rule = appComposeRule()

    private val media get() = StandIns.media.baseUrl

    /**
     * Text matches as a substring, so "Streams (1)" also finds longer labels, while content
     * descriptions must match in full.
     */
    private fun has(text: String, desc: Boolean = false) =
        (if (desc) rule.onAllNodesWithContentDescription(text) else rule.onAllNodesWithText(text, substring = true))
            .fetchSemanticsNodes().isNotEmpty()

    private fun await(condition: () -> Boolean) = rule.await(condition = condition)

    private fun awaitText(text: String, desc: Boolean = false) = await { has(text, desc) }

    private fun player() = rule.activity.player()

    /** Waits for the player to be ready with the stream at [url]. */
    private fun awaitPlaying(url: String) = await {
        // A missing player gives null and a null uri becomes the string "null". In both cases the
        // comparison ends false, so the wait keeps going.
        player()?.let { it.currentMediaItem?.localConfiguration?.uri.toString() == url && it.playbackState == Player.STATE_READY } == true
    }

    /**
     * Each step waits for the next screen's text before acting on it. The [0] picks the first node
     * when the title appears more than once.
     */
    private fun openDetails(search: String, title: String) {
        awaitText("DISCOVER")
        rule.onNodeWithText("DISCOVER").performClick()
        awaitText("Search movies")
        rule.onNodeWithTag("search_field").performTextInput(search)
        awaitText(title)
        rule.onAllNodesWithText(title)[0].performClick()
        awaitText("Play Now")
    }

    /**
     * This hands the test's own await to scraperLoads. The tests compare what it returns with the
     * embed page URL the scraper should load.
     */
    private fun pageLoads() = scraperLoads(::await)

    @Test
    fun playOnDetailsFindsTheStreamPlaysItAndSwitchesEpisodeAndServer() {
        openDetails("Circuit", "Circuit City")
        rule.onAllNodesWithText("Play Now")[0].performClick()
        awaitText("Server Beta")
        // The server list must show Server Beta but show neither Server Old nor the upgrade
        // prompt.
        assertFalse(has("Server Old") || has("Upgrade / Subscribe"))
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // The embed path ends in season/episode, so 1/1 is season 1 episode 1, and it becomes 1/2
        // after Next Episode.
        assertEquals("$media/embed/tv/8201/1/1", pageLoads())
        awaitText("Streams (1)")
        rule.onNodeWithContentDescription("Fullscreen").performClick()
        awaitText("Exit Fullscreen", desc = true)
        // In fullscreen the server list is hidden and the activity asks for sensor landscape.
        // Leaving fullscreen brings the list back.
        assertFalse(has("Servers"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        rule.onNodeWithContentDescription("Exit Fullscreen").performClick()
        awaitText("Servers")
        awaitPlaying("$media/hls/tv/8201/1/1/master.m3u8")
        // The player fetches the stream with the headers found with it (the page's Referer).
        assertEquals("$media/embed/tv/8201/1/1", StandIns.media.lastRequestHeaders("/hls/tv/8201/1/1/master.m3u8")?.get("referer"))

        rule.onNodeWithText("Streams (1)").performClick()
        awaitText("Select Stream")
        rule.onNodeWithText("Master Multi-Quality HLS Stream · HLS (M3U8)").performClick()
        // Picking the stream closes the sheet, and the wait ends once "Select Stream" is gone.
        await { !has("Select Stream") }

        rule.onNodeWithContentDescription("Next Episode").performClick()
        awaitText("Season 1 · Episode 2")
        assertEquals("$media/embed/tv/8201/1/2", pageLoads())
        awaitPlaying("$media/hls/tv/8201/1/2/master.m3u8")

        // Server Beta's edge function answers with a redirect: the scraper loads the page it points at.
        rule.onNode(hasText("Server Beta") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // Matching both texts on one node confirms that Beta itself is marked Playing, not just
        // that some server is.
        await { rule.onAllNodes(hasText("Server Beta") and hasText("Playing")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("$media/embed/tv/8201/1/2", pageLoads())
        awaitText("Streams (1)")

        rule.onNodeWithContentDescription("Reload Player").performClick()
        assertEquals("$media/embed/tv/8201/1/2", pageLoads())
        awaitPlaying("$media/hls/tv/8201/1/2/master.m3u8")
        // A positive position shows that playback moved forward before leaving, so there is
        // progress to save.
        await { (player()?.currentPosition ?: 0L) > 0L }

        rule.onNodeWithContentDescription("Back").performClick()
        awaitText("Play Now")
        // The player's position and duration are saved on leaving; the screen is restored.
        val saved = runBlocking { AppDatabase.getInstance(rule.activity).mediaDao().getMediaItem(8201) }!!
        assertEquals(6144L, saved.totalDurationMs)
        assertEquals(2, saved.lastWatchedEpisode)
        // Leaving the player must tear down the scraper's WebView, clear the keep-screen-on flag
        // and drop the forced orientation.
        assertNull(StreamScraperEngine.getActiveWebView())
        assertEquals(0, rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
    }

    @Test
    fun subtitlesAreDownloadedOfferedAndPicked() {
        openDetails("Starfall", "Starfall Protocol")
        rule.onAllNodesWithText("Play Now")[0].performClick()
        assertEquals("$media/embed/movie/7101", pageLoads())
        awaitText("Streams (1)")
        rule.onNodeWithContentDescription("Subtitles and Quality").performClick()
        awaitText("Spanish")
        rule.onNodeWithText("Spanish").performClick()
        awaitText("Subtitles: Spanish")

        await {
            // This waits until a selected text track group's first format has language "es", not
            // just until the label reads Spanish.
            player()?.currentTracks?.groups.orEmpty().any { it.type == C.TRACK_TYPE_TEXT && it.isSelected && it.getTrackFormat(0).language == "es" }
        }
        val configs = player()!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations
        assertEquals(listOf("English", "Spanish"), configs.map { it.label })
        assertTrue(configs.all { it.uri.scheme == "file" && it.uri.path!!.startsWith(rule.activity.cacheDir.path) })
    }
}
