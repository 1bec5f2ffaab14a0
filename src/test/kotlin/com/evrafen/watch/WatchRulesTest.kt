/*
 * Drives WatchViewModel, as WatchViewModelFactory builds it for the watch route, through its
 * public callbacks, with embeds, media and subtitles served by StandIns. Each test checks the
 * resulting uiState or the saved media row. All models live in one ViewModelStore, and open() uses
 * a new key every time, so each call builds a fresh model. store.clear() ends the current models
 * after each test, and also between the opens in the resume test. The paused main looper is the
 * clock: until() runs only what is due, while the timer test moves time forward with idleFor.
 */
package com.evrafen.watch

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.evrafen.StandInsRule
import com.evrafen.data.db.AppDatabase
import com.evrafen.data.scraper.StreamScraperEngine
import com.evrafen.stubs.StandIns
import com.evrafen.ui.viewmodel.PlayerSource
import com.evrafen.ui.viewmodel.SubtitleTrackData
import com.evrafen.ui.viewmodel.WatchViewModel
import com.evrafen.ui.viewmodel.WatchViewModelFactory
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules WatchViewModel applies, driven through the view model the watch route builds. */
@RunWith(RobolectricTestRunner::class)
class WatchRulesTest {
    @get:Rule val standIns = StandInsRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Cleared after each test and between opens, which ends every model held in it.
     */
    private val store = ViewModelStore()
    private val media get() = StandIns.media.baseUrl
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Counts the opens so that each one gets its own store key.
     */
    private var opened = 0

    @After
    fun leave() = store.clear()

    /**
     * Only the id, type, season and episode vary; every other argument to the factory is fixed.
     */
    private fun open(tmdbId: Long, type: String = "movie", season: Int = 1, episode: Int = 1): WatchViewModel =
        ViewModelProvider(store, WatchViewModelFactory(app, tmdbId, type, "Title", null, null, 7.0, "2024", "", season, episode, null))
            .get("watch_${opened++}", WatchViewModel::class.java)

    /** Waits (10 s at most) for work on other threads, running what they hand to the main looper; the clock stands still. */
    private fun until(condition: () -> Boolean) {
        var waits = 0
        while (!condition()) {
            // 2000 waits of 5 ms give the 10 s limit. idle() never advances the clock, so delayed
            // timers do not fire during a wait.
            check(waits++ < 2000) { "condition not met in time" }
            looper.idle()
            Thread.sleep(5)
        }
    }

    /**
     * Reads the saved row of the series with id 8201.
     */
    private fun saved() = runBlocking { AppDatabase.getInstance(app).mediaDao().getMediaItem(8201) }

    /**
     * Returns the model once its first embed URL has been set.
     */
    private fun WatchViewModel.loaded(embedUrl: String) = apply { until { uiState.value.currentEmbedUrl == embedUrl } }

    @Test
    fun streamDetectionRefusesNonMediaLabelsStreamsAndKeepsTheTenNewest() {
        val vm = open(7101).loaded("$media/embed/movie/7101")
        // Empty, a non-HTTP scheme, no host, the embed page itself, HTML, a script with a query,
        // an image, JSON, no extension and a single .ts segment are all refused.
        listOf(
            "", "ftp://cdn.test/a.m3u8", "https:///a.m3u8", "$media/embed/movie/7101", "https://cdn.test/player.html",
            "https://cdn.test/app.js?v=2", "https://cdn.test/poster.jpg", "https://cdn.test/config.json",
            "https://cdn.test/about", "https://cdn.test/a/seg-3.ts"
        ).forEach { vm.onStreamDetected(it) }
        assertEquals(emptyList<Any>(), vm.uiState.value.detectedStreams)
        assertNull(vm.uiState.value.activeNativeStream)

        val page = mapOf("Referer" to "https://page.test/")
        vm.onStreamDetected("https://cdn.test/v/movie_1080.mp4")
        vm.onStreamDetected("https://cdn.test/hls/720/index.m3u8", page)
        vm.onStreamDetected("https://cdn.test/x/master.m3u8")
        // The same MP4 with an upper-case host counts as a duplicate and is dropped.
        vm.onStreamDetected("https://CDN.test/v/movie_1080.mp4")
        vm.onStreamDetected("https://vidlink.test/clip.webm", page)
        // The default headers use the media host without a trailing slash as Origin, and the same
        // host with "/" as Referer.
        val host = media.removeSuffix("/")
        // Newest first. The WebM gets vidlink.pro headers in place of the page's, while the 720p
        // stream keeps the page's Referer but gets the host's Origin. Quality labels come from
        // "master", "720" and "1080" in the URLs.
        assertEquals(
            listOf(
                listOf("https://vidlink.test/clip.webm", "VidLink WebM HD Stream", "WEBM", "video/webm", mapOf("Referer" to "https://vidlink.pro/", "Origin" to "https://vidlink.pro")),
                listOf("https://cdn.test/x/master.m3u8", "Master Multi-Quality HLS Stream", "HLS (M3U8)", "application/x-mpegURL", mapOf("Referer" to "$host/", "Origin" to host)),
                listOf("https://cdn.test/hls/720/index.m3u8", "720p HLS Stream", "HLS (M3U8)", "application/x-mpegURL", mapOf("Referer" to "https://page.test/", "Origin" to host)),
                listOf("https://cdn.test/v/movie_1080.mp4", "Direct 1080p Full HD", "MP4", "video/mp4", mapOf("Referer" to "$host/", "Origin" to host))
            ),
            vm.uiState.value.detectedStreams.map { listOf(it.url, it.quality, it.format, it.mimeType, it.headers) }
        )

        (1..8).forEach { vm.onStreamDetected("https://cdn.test/s$it/master.m3u8") }
        val streams = vm.uiState.value.detectedStreams
        assertEquals(10, streams.size)
        assertEquals("https://cdn.test/s8/master.m3u8", streams.first().url)
        assertEquals("https://cdn.test/x/master.m3u8", streams.last().url)
        // The first accepted stream stays the one playing.
        assertEquals("https://cdn.test/v/movie_1080.mp4", vm.uiState.value.activeNativeStream?.url)
    }

    @Test
    fun serverTemplatesAreFilledWithTheTitleEpisodeAndKey() {
        val vm = open(8201, "tv", 2, 5).loaded("$media/embed/tv/8201/2/5")
        assertEquals(listOf("Server Alpha", "Server Beta"), vm.uiState.value.availableSources.map { it.name })
        val key = StandIns.supabase.anonKey
        val source = PlayerSource(
            id = "test", name = "Test", description = "",
            movieUrlTemplate = "https://e.test/m/{TMDB_ID}/[id]?key={apikey}",
            tvUrlTemplate = "https://e.test/tv/\$tmdb_id/{season_number}/[e]?s={s}&key={anon_key}"
        )
        vm.selectSource(source)
        // For S2E5 of 8201, $tmdb_id becomes 8201, {season_number} and {s} become 2, [e] becomes 5
        // and {anon_key} becomes the key.
        assertEquals("https://e.test/tv/8201/2/5?s=2&key=$key", vm.uiState.value.currentEmbedUrl)
        vm.changeEpisode(3, 7)
        // Changing the episode fills the same template again with 3 and 7.
        assertEquals("https://e.test/tv/8201/3/7?s=3&key=$key", vm.uiState.value.currentEmbedUrl)
        // A blank series template falls back to the movie template, with both {TMDB_ID} and [id]
        // filled with 8201.
        vm.selectSource(source.copy(tvUrlTemplate = " "))
        assertEquals("https://e.test/m/8201/8201?key=$key", vm.uiState.value.currentEmbedUrl)

        val movie = open(7101).loaded("$media/embed/movie/7101")
        movie.selectSource(source)
        assertEquals("https://e.test/m/7101/7101?key=$key", movie.uiState.value.currentEmbedUrl)
    }

    @Test
    fun withoutAStreamTheNextServerIsTriedAfterSixteenSecondsUntilTheServersRunOut() {
        val vm = open(7101).loaded("$media/embed/movie/7101")
        // After 15 s the first server is still selected.
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals("Server Alpha", vm.uiState.value.selectedSource.name)
        // A refused URL does not reset the timer, so one more second reaches 16 s and switches to
        // the next server.
        vm.onStreamDetected("https://cdn.test/app.js")   // a script the page loads is no stream: the timer runs on
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("Server Beta", vm.uiState.value.selectedSource.name)
        // Beta's edge function is resolved first; the scraper loads the page it redirects to.
        until { vm.uiState.value.currentEmbedUrl == "$media/embed/movie/7101" }
        until { StreamScraperEngine.getActiveWebView() != null }
        assertEquals("$media/embed/movie/7101", shadowOf(StreamScraperEngine.getActiveWebView()).lastLoadedUrl)

        // Beta is the last server, so 16 more seconds end extraction with a status message instead
        // of switching again.
        looper.idleFor(Duration.ofSeconds(16))
        assertEquals("Server Beta", vm.uiState.value.selectedSource.name)
        assertFalse(vm.uiState.value.isExtracting)
        assertEquals("Stream extraction delayed. Tap 'Retry Stream' or select server below.", vm.uiState.value.extractionStatus)
    }

    @Test
    fun aPlayerErrorFallsBackToTheNextStreamThenTheNextServerThenReportsTheError() {
        val vm = open(7101).loaded("$media/embed/movie/7101")
        vm.onStreamDetected("$media/hls/movie/7101/master.m3u8")
        vm.onStreamDetected("$media/video/movie/7101/video.mp4")
        // The first detected stream is the one that plays.
        assertEquals("$media/hls/movie/7101/master.m3u8", vm.uiState.value.activeNativeStream?.url)

        // The failing stream is removed and the next one plays.
        vm.onPlayerError("Source error")
        assertEquals(listOf("$media/video/movie/7101/video.mp4"), vm.uiState.value.detectedStreams.map { it.url })
        assertEquals("$media/video/movie/7101/video.mp4", vm.uiState.value.activeNativeStream?.url)

        // With no stream left, the next server is chosen, and the active stream and the error are
        // cleared.
        vm.onPlayerError("Source error")
        assertEquals("Server Beta", vm.uiState.value.selectedSource.name)
        assertNull(vm.uiState.value.activeNativeStream)
        assertNull(vm.uiState.value.errorMessage)

        // On the last server the error is reported as "Playback issue: " plus the message,
        // followed by the retry hint.
        vm.onPlayerError("Decoder failed")
        assertEquals("Server Beta", vm.uiState.value.selectedSource.name)
        assertEquals("Playback issue: Decoder failed. Tap 'Retry Stream' or select server below.", vm.uiState.value.errorMessage)
    }

    @Test
    fun subtitlesFromTheStreamAndTheLookupAreMergedWithoutDuplicates() {
        val vm = open(7101).loaded("$media/embed/movie/7101")
        val subs = "$media/subs/movie/7101"
        vm.onStreamDetected(
            "$media/hls/movie/7101/master.m3u8",
            initialSubtitles = listOf(SubtitleTrackData("$subs/en.vtt", "English (stream)"), SubtitleTrackData("https://cdn.test/fr.vtt", "French", "fr"))
        )
        // The stand-in's subtitle search finds en and es; en is the stream's own already.
        until { vm.uiState.value.activeNativeStream?.subtitles.orEmpty().size == 3 }
        // Counts as a duplicate of the Spanish track already held, so the label "Spanish" stays.
        vm.onSubtitleDetected(SubtitleTrackData("$subs/ES.vtt", "Spanish again", "es"))
        vm.onSubtitleDetected(SubtitleTrackData("https://cdn.test/de.vtt", "German", "de"))

        val expected = listOf("English (stream)", "French", "Spanish", "German")
        assertEquals(expected, vm.uiState.value.activeNativeStream!!.subtitles.map { it.label })
        // The stored detected stream carries the same merged list as the one playing.
        assertEquals(expected, vm.uiState.value.detectedStreams.single().subtitles.map { it.label })
    }

    @Test
    fun savedProgressIsResumedAtTheNextOpens() {
        val first = open(8201, "tv", 2, 3).loaded("$media/embed/tv/8201/2/3")
        // Opening alone records the title, with 0 ms watched.
        until { saved() != null }
        assertEquals("opened, not yet played", 0L, saved()!!.watchedDurationMs)
        // 30 minutes watched of 45.
        first.updateWatchProgress(1_800_000L, 2_700_000L)
        until { saved()?.watchedDurationMs == 1_800_000L }
        store.clear()

        // Home's Play opens a series at S1E1: the saved episode and position win, now and at the open after
        // (each open records the title again, once its saved progress is read).
        repeat(2) {
            // Moves the paused clock forward 1 ms, so the timestamp this open records can be
            // strictly later than before.
            looper.idleFor(Duration.ofMillis(1))
            val before = saved()!!.lastWatchedTimestamp
            val next = open(8201, "tv", 1, 1)
            // Opened at S1E1, yet it seeks to the saved position of S2E3.
            until { next.uiState.value.initialSeekPositionMs == 1_800_000L }
            assertEquals(2 to 3, next.uiState.value.seasonNumber to next.uiState.value.episodeNumber)
            until { saved()!!.lastWatchedTimestamp > before }
            // Reopening records the title again but leaves the saved progress unchanged.
            assertEquals(1_800_000L to 2_700_000L, saved()!!.let { it.watchedDurationMs to it.totalDurationMs })
            store.clear()
        }

        // Another episode is recorded with no progress of its own
        val next = open(8201, "tv", 1, 1)
        until { next.uiState.value.initialSeekPositionMs == 1_800_000L }
        // Switching to S2E4 records that episode with no progress of its own.
        next.changeEpisode(2, 4)
        until { saved()!!.lastWatchedEpisode == 4 }
        assertEquals(0L, saved()!!.watchedDurationMs)
    }
}
