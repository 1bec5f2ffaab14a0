/*
 * The browse tests wait on semantics instead of fixed delays. Each step taps a node, then polls
 * through waitFor until the expected text or description appears, and prints the semantics tree if
 * the wait fails. Seeding through MediaRepository under runBlocking happens before the first wait,
 * giving Home and Library rows to show. StandIns.tmdb.isDown drives the error and retry paths. Its
 * hidden hook is also used to hold one request open and check that a late answer does not
 * overwrite newer results. After typing, the main looper clock is advanced 400 ms so the debounced
 * search runs.
 */
package com.evrafen.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.evrafen.StandInsRule
import com.evrafen.appComposeRule
import com.evrafen.await
import com.evrafen.data.repository.MediaRepository
import com.evrafen.stubs.StandIns
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Home, Discover, Details and Library as a guest reaches them, on the TMDB stand-in, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BrowseJobsTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = appComposeRule()

    /**
     * Uses onAllNodes so that zero matches give false and several give true; onNode would throw in
     * either case.
     */
    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun hasDesc(desc: String) = rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Any failure inside rule.await is rethrown after printing, so the test still fails with the
     * tree in its output.
     */
    private fun waitFor(condition: () -> Boolean) = try {
        rule.await { condition() }
    } catch (e: Throwable) {
        println(rule.onRoot().printToString()) // the screen as it was, for the report
        throw e
    }
    private fun waitFor(text: String, substring: Boolean = false) = waitFor { has(text, substring) }
    /**
     * Takes the first clickable match and invokes its OnClick action directly rather than
     * injecting a touch. This works whatever the node's on-screen position; [0] fails when nothing
     * matches.
     */
    private fun tap(matcher: SemanticsMatcher) = rule.onAllNodes(matcher and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: String) = tap(hasText(text))
    private fun tapDesc(desc: String) = tap(hasContentDescription(desc))
    /**
     * Goes through the activity's back dispatcher on the UI thread, as a system back press would.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** A guest is sent from the gate to the subscription screen with the toast. */
    private fun assertGated(action: String) {
        waitFor("Premium Subscription")
        assertEquals("₹29 Premium Subscription required to $action", ShadowToast.getTextOfLatestToast())
        back()
    }

    private fun type(query: String) {
        // The field is cleared first so that the new query replaces the old one instead of being
        // appended to it.
        rule.onNodeWithTag("search_field").performTextClearance()
        rule.onNodeWithTag("search_field").performTextInput(query)
        // Advances the main looper's clock past the debounce so that the search runs before the
        // next wait.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
    }

    /**
     * Reading order: first compares y, and only on the same row compares x. A at (20,100) and b at
     * (200,100) gives true; first() fails if either text is absent.
     */
    private fun above(first: String, second: String): Boolean {
        val (a, b) = listOf(first, second).map { rule.onAllNodesWithText(it).fetchSemanticsNodes().first().positionInRoot }
        return a.y < b.y || (a.y == b.y && a.x < b.x)
    }

    @Test
    fun homeShowsItsRowsContinueWatchingOttChipsTogglesAndRetriesAfterAnOutage() {
        runBlocking {
            // Seeds watch progress for Circuit City at 1,200,000 of 3,000,000, with season and
            // episode values that Continue Watching later shows as S2 E1.
            MediaRepository(rule.activity.application)
                .saveWatchProgress(8201, "tv", "Circuit City", "/t8201.jpg", null, 8.2, null, null, 1_200_000, 3_000_000, null, 2, 1)
        }
        // Continue Watching depends on the seeded row, so both it and the last TMDB row must be
        // present.
        waitFor { has("Top Rated TV Shows") && has("Continue Watching") }
        listOf(
            "Featured", "Trending Now", "Top 10 Today", "Hollywood Hits", "Bollywood Blockbusters", "South Indian Hits",
            "Popular Movies", "Top Rated Movies", "Now Playing", "Upcoming", "Popular TV Shows", "Animation", "Drama",
            "Horror", "Action", "S2 E1", "Starfall Protocol", "Kaattu Pookkal", "Gali Gali Detectives"
        ).forEach { check(has(it)) { it } }

        tap("Add to Watchlist")
        waitFor("Remove from Watchlist")
        tapDesc("Add to Favorites")
        waitFor { hasDesc("Remove from Favorites") }

        tap("Play Now")
        assertGated("stream")
        // The watchlist toggle survives the trip through the gate and back.
        waitFor("Remove from Watchlist")

        tap("Netflix")
        // Choosing a provider chip adds that provider's rows, and ALL removes them again.
        waitFor { has("Netflix Movies") && has("Netflix TV Shows") && has("Popular on Netflix") }
        tap("ALL")
        waitFor { !has("Netflix Movies") && !has("Popular on Netflix") }

        // While TMDB is down, Refresh shows the error, but the rows already loaded stay on screen.
        StandIns.tmdb.isDown = true
        tapDesc("Refresh")
        waitFor("Failed to load content. Please check your internet connection.")
        check(has("Trending Now") && has("Starfall Protocol"))
        StandIns.tmdb.isDown = false
        tap("Retry")
        waitFor { !has("Failed to load content. Please check your internet connection.") && has("Top Rated TV Shows") }
        // Scrolls home_list to index 1, which holds the footer line.
        rule.onNodeWithTag("home_list").performScrollToIndex(1)
        waitFor("Happy Streaming 🍿")
    }

    @Test
    fun discoverShowsTrendingSearchesByTypeFiltersAndKeepsHistory() {
        waitFor("Trending Now")
        tapDesc("Search")
        waitFor { has("Trending") && has("Starfall Protocol") }

        // "ka" matches a TV show, a movie and a person, so each type filter below has something to
        // show and something to hide.
        type("ka")
        waitFor { has("Kadal Kathaigal") && has("Aakasam Daati") && has("Riya Kapoor") }
        tap("Movies")
        waitFor { has("Aakasam Daati") && !has("Kadal Kathaigal") }
        tap("TV Shows")
        waitFor { has("Kadal Kathaigal") && !has("Aakasam Daati") }
        tap("People")
        waitFor { has("Riya Kapoor") && !has("Kadal Kathaigal") }
        tap("All")
        type("ci")
        waitFor { has("Circuit City") && !has("Riya Kapoor") }

        // Each clear is followed by the looper advance, so the debounced empty query takes effect
        // and history replaces the results.
        tapDesc("Clear search")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        waitFor { has("Recent Searches") && has("ci") && has("ka") && has("Starfall Protocol") }
        // Tapping a history entry runs that query again and hides the history list.
        tap("ka")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        waitFor { has("Kadal Kathaigal") && !has("Recent Searches") }
        tapDesc("Clear search")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        waitFor("Recent Searches")
        // Delete ci removes only that entry, leaving ka.
        tapDesc("Delete ci")
        waitFor { !has("ci") && has("ka") }
        tap("Clear All")
        waitFor { !has("Recent Searches") }

        tap("Horror")
        waitFor { has("Haunted Haveli") && !has("Starfall Protocol") }
        // A second tap on a chosen chip unselects it, bringing back the unfiltered trending list.
        tap("Horror")
        waitFor("Starfall Protocol")
        tap("2019")
        waitFor { has("Bollywood Nights") && !has("Haunted Haveli") }
        tap("2019")
        waitFor("Starfall Protocol")
        tap("Thriller")
        waitFor { has("Results (3)") && has("Midnight Ledger") }
        // With Thriller alone Sher-e-Sarhad comes first; Top Rated reverses these two, so the sort
        // changes the order and not just the set.
        check(above("Sher-e-Sarhad", "The Silent Harbor"))
        tap("Top Rated")
        waitFor { has("Results (3)") && has("Midnight Ledger") && above("The Silent Harbor", "Sher-e-Sarhad") }
        tap("Clear Filters")
        waitFor { has("Trending") && has("Starfall Protocol") && !has("Clear Filters") }

        // Horror's answer comes after the later picks': 2019's results stay
        val (asked, answer) = CountDownLatch(1) to CountDownLatch(1)
        // compareAndSet lets only the first discover/movie call block; later calls, including the
        // 2019 request, pass straight through.
        val held = AtomicBoolean()
        // The hook runs on the request's thread. It signals that the Horror request has arrived,
        // then blocks until released; it returns false, so no item is hidden.
        StandIns.tmdb.hidden = { path, _ -> if (path == "discover/movie" && held.compareAndSet(false, true)) { asked.countDown(); answer.await() }; false }
        tap("Horror")
        // Fails if the Horror request does not reach the hook within 10 s.
        check(asked.await(10, TimeUnit.SECONDS))
        tap("Horror")
        tap("2019")
        waitFor { has("Bollywood Nights") && !has("Starfall Protocol") }
        answer.countDown()
        // waitFor is used here as a 2 s pause, giving the released Horror answer time to land
        // before the check.
        val settled = System.currentTimeMillis() + 2_000
        waitFor { System.currentTimeMillis() > settled }
        check(has("Bollywood Nights") && !has("Haunted Haveli"))
    }

    @Test
    fun detailsShowAMovieAndASeriesWithSeasonsSimilarTogglesGatedPlayAndRetry() {
        waitFor("Top Rated TV Shows")
        // The first Details node belongs to the hero title.
        tapDesc("Details")
        waitFor("The sky is only the beginning.")
        // Substring matching allows these texts to sit inside longer labels, such as a runtime
        // line.
        listOf("2h 8m", "Science Fiction", "Official Trailer", "Ava Moreno", "Similar", "Recommendations", "Sher-e-Sarhad")
            .forEach { check(has(it, substring = true)) { it } }
        tap("Add to Watchlist")
        waitFor("Remove from Watchlist")
        tapDesc("Add to Favorites")
        waitFor { hasDesc("Remove from Favorites") }
        tap("Play Now")
        assertGated("stream")
        waitFor("The sky is only the beginning.")
        tap("Download")
        assertGated("download")
        waitFor("The sky is only the beginning.")
        back()

        waitFor("Top Rated TV Shows")
        tap("Circuit City")
        waitFor { has("Everything is connected.") && has("E1 · Boot Sequence") }
        // Season 0 must be absent, because only seasons numbered above zero are listed; the count
        // label must read 2 Seasons.
        check(has("2 Seasons", substring = true) && has("Season 1") && has("Season 2") && !has("Season 0"))
        check(has("Season 2 Trailer") && has("Leo Park"))
        tap("Season 2")
        // Choosing Season 2 replaces the episode list rather than adding to it.
        waitFor { has("E1 · Patch Notes") && !has("E1 · Boot Sequence") }
        tap("Kadal Kathaigal")
        // A single-season series is labelled 1 Season, not 1 Seasons.
        waitFor { has("Stories the sea keeps.") && has("1 Season", substring = true) }

        StandIns.tmdb.isDown = true
        tap("Circuit City")
        // A details load that fails shows Retry in place of the content.
        waitFor { has("Retry") && !has("Stories the sea keeps.") }
        StandIns.tmdb.isDown = false
        tap("Retry")
        waitFor { has("Everything is connected.") && !has("Retry") }
    }

    @Test
    fun libraryListsWatchlistFavoritesHistoryOpensATitleAndGatesPlay() {
        // Seeds one watchlist title, one favorite and one history entry, so each Library tab has
        // exactly the row it should show.
        runBlocking {
            val repository = MediaRepository(rule.activity.application)
            repository.toggleWatchlist(7102, "movie", "The Silent Harbor", "/m7102.jpg", null, 7.9, "2023-10-06", null)
            repository.toggleFavorite(7103, "movie", "Midnight Ledger", "/m7103.jpg", null, 7.1, "2021-03-19", null)
            repository.saveWatchProgress(8201, "tv", "Circuit City", "/t8201.jpg", null, 8.2, null, null, 1_200_000, 3_000_000, null, 2, 1)
        }
        waitFor("Trending Now")
        tap("LIBRARY")
        // The first Library tab lists watchlist titles only.
        waitFor { has("The Silent Harbor") && !has("Midnight Ledger") }
        tap("Favorites")
        waitFor { has("Midnight Ledger") && !has("The Silent Harbor") }
        tap("Downloads")
        waitFor("Nothing in Downloads yet")
        tap("History")
        waitFor { has("Circuit City") && has("S2 E1") }
        // Play on a history entry goes through the same subscription gate.
        tapDesc("Play")
        assertGated("stream")
        waitFor("S2 E1")
        // Tapping the title itself opens its details, ungated.
        tap("Circuit City")
        waitFor("Everything is connected.")
    }
}
