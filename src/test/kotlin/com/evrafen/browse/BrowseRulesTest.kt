/*
 * Checks the rules behind browsing with no UI: view models and MediaRepository run directly on the
 * Robolectric application. Tests poll with until, which advances the main looper in 10 ms steps so
 * that coroutines posted there and the search debounce can progress. StandIns.tmdb.hidden drops
 * items from TMDB answers by request path and item JSON, and isDown makes requests fail; this
 * pushes the code through its fallback and error branches. Two tests hold a request inside the
 * hook with latches to check that a stale answer never replaces newer state.
 */
package com.evrafen.browse

import com.evrafen.StandInsRule
import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.repository.MediaRepository
import com.evrafen.stubs.StandIns
import com.evrafen.ui.viewmodel.DEFAULT_OTT_PROVIDERS
import com.evrafen.ui.viewmodel.DetailsViewModel
import com.evrafen.ui.viewmodel.HomeUiState
import com.evrafen.ui.viewmodel.HomeViewModel
import com.evrafen.ui.viewmodel.SearchViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The rules the browse jobs rest on, through the app's view models and repository on the TMDB stand-in. */
@RunWith(RobolectricTestRunner::class)
class BrowseRulesTest {
    @get:Rule val standIns = StandInsRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val tmdb get() = StandIns.tmdb
    /**
     * Matches on the serialized origin_country array, so an item whose array contains "IN" counts
     * as Indian.
     */
    private val india = { t: JSONObject -> t.getJSONArray("origin_country").toString().contains("IN") }

    /** Lets the main looper's clock run (the search debounce waits on it) until [what] holds. */
    private fun until(what: () -> Boolean) {
        // Gives up after 20 s with "timed out". Each pass advances 10 ms of looper time, then
        // sleeps 5 ms so that background threads can post their results.
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun titles(items: List<MediaItemDto>) = items.map { it.displayTitle }

    /**
     * Builds a fresh HomeViewModel on each call, so a later home() fetches again under whatever
     * hidden rule is set at that moment.
     */
    private fun loadedHome(): HomeViewModel = HomeViewModel(app).also { vm -> until { !vm.uiState.value.isLoading } }

    private fun home(): HomeUiState = loadedHome().uiState.value

    @Test
    fun bollywoodRowFallsBackToIndiaThenBollywoodSearchThenTheFixedList() {
        assertEquals(listOf("Sher-e-Sarhad", "Haunted Haveli", "Dil Ki Raahein", "Bollywood Nights"), titles(home().bollywoodMovies))
        // Each hidden rule removes one more source. First Hindi-language discover results go, then
        // all Indian discover results, then every Indian item anywhere. The row falls back one
        // step each time, ending on its fixed six titles.
        tmdb.hidden = { path, t -> path == "discover/movie" && t.getString("original_language") == "hi" }
        assertEquals(listOf("Aakasam Daati", "Vettai Kaalam", "Kaattu Pookkal"), titles(home().bollywoodMovies))
        tmdb.hidden = { path, t -> path.startsWith("discover/") && india(t) }
        assertEquals(listOf("Bollywood Nights"), titles(home().bollywoodMovies))
        tmdb.hidden = { _, t -> india(t) }
        val fixed = home().bollywoodMovies
        assertEquals(6, fixed.size)
        assertEquals("Jawan", fixed.first().displayTitle)
    }

    @Test
    fun homePicksTop10CarouselAndUpToFourGenreSections() {
        // Trending items with popularity under 100 are dropped, which leaves six. So are
        // discover/movie items whose genre_ids contain 27, which empties one genre section.
        tmdb.hidden = { path, t ->
            (path == "trending/movie/week" && t.getDouble("popularity") < 100) ||
                (path == "discover/movie" && t.getJSONArray("genre_ids").toString().contains("27"))
        }
        val state = home()
        assertEquals(6, state.trendingMovies.size)
        // trending, then popular without the titles already in, then TV: ten, no duplicates
        assertEquals(
            listOf("Starfall Protocol", "Sher-e-Sarhad", "Aakasam Daati", "The Silent Harbor", "Vettai Kaalam",
                "Paper Kites", "Midnight Ledger", "Haunted Haveli", "Dil Ki Raahein", "Ocean of Glass"),
            titles(state.top10Trending)
        )
        // now playing first, then trending, popular, upcoming; ten; the first is the hero
        assertEquals(
            listOf("Starfall Protocol", "Sher-e-Sarhad", "Haunted Haveli", "Aakasam Daati", "The Silent Harbor",
                "Vettai Kaalam", "Paper Kites", "Midnight Ledger", "Dil Ki Raahein", "Ocean of Glass"),
            titles(state.heroItems)
        )
        assertEquals("Starfall Protocol", state.heroItem?.displayTitle)
        // the first four wanted genres by id (Animation, Drama, Horror, Action); Horror came back empty and is dropped
        assertEquals(listOf("Animation", "Drama", "Action"), state.genreSections.map { it.genre.name })
        assertEquals(listOf("Paper Kites"), titles(state.genreSections.first().items))
    }

    @Test
    fun ottProviderReselectsOnlyAfterAnEmptyLoadAndAllClears() {
        val vm = loadedHome()
        // Relies on the first three DEFAULT_OTT_PROVIDERS being all, Netflix and Prime, in that
        // order.
        val (all, netflix, prime) = DEFAULT_OTT_PROVIDERS.let { p -> Triple(p[0], p[1], p[2]) }
        vm.selectOttProvider(netflix)
        until { !vm.uiState.value.isOttLoading }
        assertEquals(listOf("Starfall Protocol", "Midnight Ledger", "Dil Ki Raahein"), titles(vm.uiState.value.ottMovies))
        assertEquals(listOf("Circuit City"), titles(vm.uiState.value.ottTvShows))

        tmdb.hidden = { path, _ -> path.startsWith("discover/") }
        // Netflix already has lists, so reselecting it sets no loading flag and makes no request;
        // the hidden rule therefore cannot empty it.
        vm.selectOttProvider(netflix) // already loaded: no new fetch
        assertFalse(vm.uiState.value.isOttLoading)
        vm.selectOttProvider(prime)
        until { !vm.uiState.value.isOttLoading }
        assertTrue(vm.uiState.value.ottMovies.isEmpty())
        tmdb.hidden = { _, _ -> false }
        // Prime's earlier load came back empty, so reselecting it fetches again, now with nothing
        // hidden.
        vm.selectOttProvider(prime) // came back empty: fetched again
        until { !vm.uiState.value.isOttLoading }
        assertEquals(listOf("The Silent Harbor", "Vettai Kaalam"), titles(vm.uiState.value.ottMovies))
        assertEquals(listOf("Gali Gali Detectives"), titles(vm.uiState.value.ottTvShows))

        vm.selectOttProvider(all)
        assertEquals("all", vm.uiState.value.selectedOttProvider.id)
        // Choosing all clears both provider lists at once, without a fetch.
        assertTrue(vm.uiState.value.ottMovies.isEmpty() && vm.uiState.value.ottTvShows.isEmpty())

        // Netflix's answer comes after Prime's, picked later: Prime's lists stay
        val (asked, answer) = CountDownLatch(1) to CountDownLatch(1)
        // Blocks every discover request made through this hook until released. It is replaced
        // below before Prime is chosen, so only Netflix's request stays held.
        tmdb.hidden = { path, _ -> if (path.startsWith("discover/")) { asked.countDown(); answer.await() }; false }
        vm.selectOttProvider(netflix)
        assertTrue(asked.await(10, TimeUnit.SECONDS))
        tmdb.hidden = { _, _ -> false }
        vm.selectOttProvider(prime)
        until { !vm.uiState.value.isOttLoading }
        // Releases Netflix's answer only after Prime has loaded, then waits 2 s for it to arrive.
        // Prime must still be selected and listed.
        answer.countDown()
        val settled = System.currentTimeMillis() + 2_000
        until { System.currentTimeMillis() > settled }
        assertEquals("prime", vm.uiState.value.selectedOttProvider.id)
        assertEquals(listOf("The Silent Harbor", "Vettai Kaalam"), titles(vm.uiState.value.ottMovies))
    }

    @Test
    fun searchNeedsTwoCharactersKeepsResultsOnErrorAndHistoryKeepsTheNewest15() {
        val repository = MediaRepository(app)
        // Reads the first emission of the stored history as plain query strings.
        val history = { runBlocking { repository.searchHistoryFlow.first().map { it.query } } }
        val vm = SearchViewModel(app)
        // Before any query the view model shows trending results, which are kept to compare
        // against.
        until { vm.uiState.value.results.isNotEmpty() && !vm.uiState.value.isLoading }
        val trending = vm.uiState.value.results
        fun type(query: String, searched: () -> Boolean) {
            vm.onQueryChanged(query)
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
            until { searched() && !vm.uiState.value.isLoading }
        }
        // " s " is three characters but one once trimmed, below the two needed. Results stay on
        // trending and nothing is written to history.
        type(" s ") { true }
        assertEquals(trending, vm.uiState.value.results)
        assertEquals(emptyList<String>(), history())
        type("st") { titles(vm.uiState.value.results) == listOf("Starfall Protocol") }
        // History is written apart from the results, so it is polled for.
        until { history() == listOf("st") }

        tmdb.isDown = true
        type("ocean") { vm.uiState.value.errorMessage != null }
        // A failed search sets errorMessage but leaves the previous results in place.
        assertEquals(listOf("Starfall Protocol"), titles(vm.uiState.value.results))
        tmdb.isDown = false

        // With "st" already stored this makes 18 entries; keeping 15 drops "st", "query 1" and
        // "query 2", leaving query 17 down to query 3.
        runBlocking { (1..17).forEach { repository.addSearchQuery("query $it") } }
        val newest = (17 downTo 3).map { "query $it" }
        assertEquals(newest, history())
        // the two oldest rows are gone, not only left out of the list
        runBlocking { newest.forEach { repository.deleteSearchQuery(it) } }
        assertEquals(emptyList<String>(), history())
    }

    @Test
    fun aToggleDropsTheRowOnceNoListRefersToIt() = runBlocking {
        val repository = MediaRepository(app)
        suspend fun favorite(id: Long) = repository.toggleFavorite(id, "movie", "T$id", null, null, 7.0, null, null)
        suspend fun watchlist(id: Long) = repository.toggleWatchlist(id, "movie", "T$id", null, null, 7.0, null, null)
        favorite(7101)
        watchlist(7101)
        watchlist(7101)
        assertTrue(repository.getMediaItem(7101)!!.isFavorite)
        favorite(7101)
        assertNull(repository.getMediaItem(7101))
        watchlist(7103)
        watchlist(7103)
        assertNull(repository.getMediaItem(7103))

        // Watch progress marks 7102 as recently watched, so a favorite add and remove leaves the
        // row in place.
        repository.saveWatchProgress(7102, "movie", "T", null, null, 7.0, null, null, 60_000, 600_000, null)
        favorite(7102)
        favorite(7102)
        assertTrue(repository.getMediaItem(7102)!!.isRecentlyWatched)
    }

    @Test
    fun seriesKeepsSeasonsAboveZeroLabelsTheCountAndKeepsEpisodesWhenASeasonFails() {
        // 8203 is used for the one-season label and 8201 for the two-season one; both load at the
        // same time.
        val single = DetailsViewModel(app, 8203, "tv")
        val vm = DetailsViewModel(app, 8201, "tv")
        until { vm.uiState.value.seasonEpisodes.isNotEmpty() && single.uiState.value.details != null }
        // For a series, runtimeFormatted holds the season count: 1 Season, 2 Seasons.
        assertEquals("1 Season", single.uiState.value.details!!.runtimeFormatted)
        val details = vm.uiState.value.details!!
        assertEquals("2 Seasons", details.runtimeFormatted)
        // Only seasons above zero are kept, and the first of them is selected.
        assertEquals(listOf(1, 2), details.seasons.map { it.seasonNumber })
        assertEquals(1, vm.uiState.value.selectedSeasonNumber)
        val firstSeason = vm.uiState.value.seasonEpisodes.map { it.name }
        assertEquals(listOf("Boot Sequence", "Hard Reset", "Kernel"), firstSeason)

        tmdb.isDown = true
        vm.selectSeason(2)
        // Runs the posted work first, so the season load has started before until reads
        // isLoadingEpisodes.
        ShadowLooper.idleMainLooper()
        until { !vm.uiState.value.isLoadingEpisodes }
        // The failed season 2 load leaves season 1's episodes on screen instead of clearing them.
        assertEquals(firstSeason, vm.uiState.value.seasonEpisodes.map { it.name })
        tmdb.isDown = false
        // Selecting the same season again retries the load once TMDB is back.
        vm.selectSeason(2)
        until { vm.uiState.value.seasonEpisodes.first().name == "Patch Notes" }
    }
}
