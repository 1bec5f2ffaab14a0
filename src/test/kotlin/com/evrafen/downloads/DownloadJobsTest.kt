/*
 * Tests downloads as an active subscriber through the app's UI. The first test opens a title's
 * stream and uses the download sheet's copy, share and DownloadManager actions. It then runs a
 * Fast Download to completion and compares the saved video and subtitles byte for byte with what
 * served returns. Finally it plays the file offline, checks that a missing file falls back to
 * streaming, and deletes the download. The second test starts from Details, where the sheet starts
 * the download by itself once the page's MP4 is found, and checks that it starts only once. The
 * test starts the download service itself with runStartedDownloadService after the app has asked
 * for it.
 */
package com.evrafen.downloads

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import androidx.media3.common.Player
import com.evrafen.StandInsRule
import com.evrafen.appComposeRule
import com.evrafen.await
import com.evrafen.data.scraper.StreamScraperEngine
import com.evrafen.stubs.StandIns
import com.evrafen.watch.player
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = appComposeRule()

    /** Starfall Protocol (movie 7101), the hero title on Home, from its Details page. */
    private fun openDetailsAsSubscriber() {
        activeSubscriber()
        rule.tap("Details", description = true)
        rule.await("Play Now")
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun sheetDownloadsTheHlsStreamThenLibraryPlaysItOfflineWithoutAScrape() {
        openDetailsAsSubscriber()
        rule.tap("Play Now")
        rule.pageMakesRequests()
        rule.await("Streams (1)")
        // The master playlist's URL, expected from copying, sharing and the DownloadManager
        // request alike.
        val master = "${StandIns.media.baseUrl}/hls/movie/7101/master.m3u8"

        rule.tap("Download Options", description = true)
        rule.tap("Copy Link")
        assertEquals(master, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        rule.tap("Open in External App")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual intent, whose data must be the master URL.
        assertEquals(master, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        rule.tap("Save to Phone Storage")
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
        // Exactly one request reaches DownloadManager.
        assertEquals(1, manager.requestCount)
        // The request id is not known here, so ids 0 to 9 are tried; firstNotNullOf fails if none
        // exists.
        val request = shadowOf((0L..9L).firstNotNullOf { manager.getRequest(it) })
        assertEquals(master, request.uri.toString())
        assertTrue("the stream's Referer goes with the request", request.requestHeaders.any { it.first == "Referer" && it.second.startsWith(StandIns.media.baseUrl) })
        // Saved under the public Downloads directory, in an EVRAFEN folder, with the title and
        // type in the file name.
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/EVRAFEN/Starfall_Protocol_Movie.mp4"))
        rule.awaitState { !rule.has("Fast Download") }   // the sheet closes

        rule.tap("Download Options", description = true)
        rule.tap("Fast Download")
        // peekNextStartedService leaves the started service queued, so runStartedDownloadService
        // can still run it later.
        rule.awaitState { shadowOf(app).peekNextStartedService() != null }
        back()
        rule.await("Play Now")
        back()
        rule.tap("LIBRARY")
        rule.tap("Downloads")
        // The Downloads tab shows 0% because the service has not run yet.
        rule.await("Downloading 0%")
        rule.runStartedDownloadService()
        rule.await("COMPLETED  •  ")   // with its size

        val row = downloads().single()
        val variant = "/hls/movie/7101/high/"   // the master's variant of the highest bandwidth
        // The variant's segment names are its non-blank lines that are not # tags.
        val segments = served(variant + "index.m3u8").toString(Charsets.UTF_8).lines().filter { it.isNotBlank() && !it.startsWith("#") }
        val file = File(row.filePath!!)
        // The file must be exactly those segments joined in playlist order; reduce would fail on
        // an empty list.
        assertArrayEquals(segments.map { served(variant + it) }.reduce(ByteArray::plus), file.readBytes())
        // Fast downloads go to the app's own Movies directory, in a Downloads folder.
        assertEquals(File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Downloads"), file.parentFile)
        assertEquals("video/mp2t", row.mimeType)
        rule.await("COMPLETED  •  ${row.fileSizeFormatted}")
        // subtitlesJson is a JSON array of file URIs, turned into files here.
        val subtitles = JSONArray(row.subtitlesJson).let { json -> List(json.length()) { File(java.net.URI(json.getString(it))) } }
        assertEquals(row.subtitlePath, android.net.Uri.fromFile(subtitles.first()).toString())
        // Compared as sets, so the order in which English and Spanish were saved does not matter.
        assertEquals(setOf("en", "es").map { served("/subs/movie/7101/$it.vtt").toString(Charsets.UTF_8) }.toSet(), subtitles.map { it.readText() }.toSet())

        rule.tap("Play", description = true)
        rule.await("Server Alpha")
        // Playback must come from the saved file's path and reach STATE_READY.
        rule.awaitState { rule.activity.player()?.let { it.currentMediaItem?.localConfiguration?.uri?.path == file.path && it.playbackState == Player.STATE_READY } == true }
        rule.tap("Subtitles and Quality", description = true)
        rule.await("Offline Subtitles")
        rule.tap("Streams (1)")
        rule.await("Saved Offline Video · TS")
        assertNull("a saved file plays without a scrape", StreamScraperEngine.currentSession)

        // A saved file that is gone falls back to streaming the title
        back()
        // With the file deleted, Play falls back to streaming, which starts a scrape session.
        file.delete()
        rule.tap("Play", description = true)
        rule.awaitState { StreamScraperEngine.currentSession != null }

        back()
        rule.tap("Delete", description = true)
        rule.await("Nothing in Downloads yet")
    }

    @Test
    fun downloadOnDetailsOpensTheSheetAndStartsByItselfWhenTheStreamIsFound() {
        openDetailsAsSubscriber()
        rule.tap("Download")
        rule.await("Close", description = true)   // the watch screen opens with its download sheet
        // Only the MP4 request is answered, so the download is started from the page's MP4.
        rule.pageMakesRequests { requests -> requests.filter { it.endsWith(".mp4") } }   // the page's MP4 fallback
        rule.runStartedDownloadService()
        rule.awaitState { downloads().firstOrNull()?.downloadStatus == "COMPLETED" }
        assertArrayEquals(served("/video/movie/7101/video.mp4"), File(downloads().single().filePath!!).readBytes())
        // Lets 15 s of main looper time pass, so that a repeated start would have time to happen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("the download starts once", 1, downloads().size)
        // No second service start is pending.
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
