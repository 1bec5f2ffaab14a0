/*
 * Checks DownloadHelper and CinestreamDownloadService end to end under Robolectric, with media
 * served over HTTP from StandIns.media. A test queues a download through start(), which runs
 * DownloadHelper.startDownload on an IO coroutine while the paused main looper is pumped. Most
 * tests then build the service from the intent the app asked to start, and wait until it stops
 * itself. Only then do they read the database row, DownloadHelper.downloadProgressMap, the saved
 * files and the notifications. Each runService() consumes one start request, so calls to start()
 * and runService() pair up in order.
 */
package com.evrafen.downloads

import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.OpenableColumns
import androidx.core.app.NotificationCompat
import com.evrafen.StandInsRule
import com.evrafen.data.db.AppDatabase
import com.evrafen.data.db.DownloadEntity
import com.evrafen.data.download.CinestreamDownloadService
import com.evrafen.data.download.DownloadHelper
import com.evrafen.stubs.StandIns
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    @get:Rule val standIns = StandInsRule()

    /**
     * A getter, so the base URL is read on each use rather than once when the test instance is
     * built.
     */
    private val media get() = StandIns.media.baseUrl

    /** Lets the paused main looper run until [done], as the app's own main thread would. */
    private fun until(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Throws "timed out" once the deadline passes, so a condition that never holds fails
            // the test after about 20 s instead of hanging.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // idle() runs only what is already posted; the short sleep gives the IO threads time
            // to post more before the next check.
            Thread.sleep(10)
        }
    }

    /**
     * Every call passes the fixed 7101 and two nulls; only the URL, title, type, season, episode,
     * headers and subtitle URLs vary. Returns the row id that startDownload gives back.
     */
    private fun start(url: String, title: String = "Starfall Protocol", type: String = "movie", season: Int = 1, episode: Int = 1, subtitles: Array<String> = emptyArray(), headers: Map<String, String> = emptyMap()): Long {
        // Off the main thread, so until() stays free to run whatever startDownload posts to the
        // main looper.
        val call = CoroutineScope(Dispatchers.IO).async {
            DownloadHelper.startDownload(app, 7101, type, title, null, null, season, episode, url, headers = headers, subtitleUrls = subtitles)
        }
        until { call.isCompleted }
        // getCompleted() is only valid once the Deferred has completed, which the wait above
        // ensures; it rethrows if startDownload failed.
        return call.getCompleted()
    }

    /**
     * nextStartedService removes the oldest pending start intent, so each call serves one earlier
     * start(); startCommand passes flags 0 and startId 1.
     */
    private fun runService(): ServiceController<CinestreamDownloadService> =
        Robolectric.buildService(CinestreamDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /**
     * The !! fails the test outright if no row has that id.
     */
    private fun row(id: Long): DownloadEntity = runBlocking { AppDatabase.getInstance(app).mediaDao().getDownloadById(id)!! }

    /** The row once the service has run the download to its end and stopped itself. */
    private fun ServiceController<CinestreamDownloadService>.finished(id: Long): DownloadEntity {
        until { shadowOf(get()).isStoppedBySelf }
        return row(id)
    }

    @Test
    fun fileNamesCarryTheTitleEpisodeAndAnExtensionByStreamType() {
        val downloadDir = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Downloads")
        // The row must carry filePath and mimeType right after start(), since this test never runs
        // the service.
        fun saved(id: Long) = row(id).let { File(it.filePath!!) to it.mimeType }

        // "Spider-Man: No Way" turns the colon and the space into underscores but keeps the
        // hyphen, and season 1 episode 5 become S01E05.
        val (episode, episodeType) = saved(start("$media/hls/tv/8201/1/5/master.m3u8", "Spider-Man: No Way", "tv", 1, 5))
        assertEquals(downloadDir, episode.parentFile)
        assertTrue(episode.name, episode.name.matches(Regex("Spider-Man__No_Way_S01E05_\\d{1,4}\\.ts")))
        assertEquals("video/mp2t", episodeType)

        val (movie, movieType) = saved(start("$media/video/movie/7101/video.mp4"))
        // A movie gets "_Movie_" where a series gets its SxxEyy part.
        assertTrue(movie.name, movie.name.matches(Regex("Starfall_Protocol_Movie_\\d{1,4}\\.mp4")))
        assertEquals("video/mp4", movieType)

        // "hls" anywhere in the URL marks an HLS stream; long titles are cut to 40 characters
        val (long, longType) = saved(start("$media/hls/stream", "A".repeat(45), "tv", 12, 123))
        // Season 12 and episode 123 show that the numbers are padded to at least two digits and
        // never cut.
        assertTrue(long.name, long.name.matches(Regex("A{40}_S12E123_\\d{1,4}\\.ts")))
        assertEquals("video/mp2t", longType)
    }

    @Test
    fun hlsMasterIsSavedVariantSegmentsInOrderWithProgressAndItsSubtitles() {
        val percents = mutableListOf<Int>()
        var id = -1L
        // Unconfined runs the collector on whichever thread updates the flow. A percent is
        // appended only when it differs from the last one, and id is -1 until start() returns, so
        // nothing is recorded before then.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch {
            DownloadHelper.downloadProgressMap.collect { map -> map[id]?.let { if (percents.lastOrNull() != it.progressPercent) percents += it.progressPercent } }
        }
        id = start("$media/hls/movie/7101/master.m3u8", subtitles = arrayOf("$media/subs/movie/0/none.vtt", "$media/subs/movie/7101/es.vtt"), headers = mapOf("Referer" to "$media/embed/movie/7101"))
        // Before the service runs, the entry exists with totalBytes -1, meaning the size is not
        // yet known.
        assertEquals(-1L, DownloadHelper.downloadProgressMap.value.getValue(id).totalBytes)
        val done = runService().finished(id)
        watcher.cancel()
        assertEquals("the stream's headers go with it", "$media/embed/movie/7101", StandIns.media.lastRequestHeaders("/hls/movie/7101/master.m3u8")?.get("referer"))

        val variant = "/hls/movie/7101/high/"
        // The expected bytes are the "high" variant's .ts segments in playlist order, fetched one
        // by one and joined, so the saved file must be exactly their concatenation.
        val segments = served(variant + "index.m3u8").toString(Charsets.UTF_8).lines().filter { it.endsWith(".ts") }
        val file = File(done.filePath!!)
        assertArrayEquals(segments.map { served(variant + it) }.reduce(ByteArray::plus), file.readBytes())
        assertEquals("COMPLETED", done.downloadStatus)
        assertEquals(DownloadHelper.formatBytes(file.length()), done.fileSizeFormatted)

        // One percent per segment; the end reports the whole file
        assertEquals(listOf(33, 66, 100), percents)
        val last = DownloadHelper.downloadProgressMap.value.getValue(id)
        assertTrue(last.isDone)
        assertEquals(file.length(), last.bytesDownloaded)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        // The completion notification can be posted after the service stops, hence the wait.
        until { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.last()
        assertEquals("Download complete (${done.fileSizeFormatted})", notification.extras.getString(NotificationCompat.EXTRA_TEXT))

        // A subtitle that cannot be fetched is skipped, the others are saved beside the video
        val subtitle = File(file.parentFile, file.nameWithoutExtension + "_sub2.vtt")
        // Subtitles are numbered by their place in the given array, so the second URL gives _sub2
        // even though the first was skipped.
        assertEquals(android.net.Uri.fromFile(subtitle).toString(), done.subtitlePath)
        assertEquals(served("/subs/movie/7101/es.vtt").toString(Charsets.UTF_8), subtitle.readText())
        assertFalse(File(file.parentFile, file.nameWithoutExtension + "_sub1.vtt").exists())
    }

    @Test
    fun aDownloadThatCannotBeFetchedIsRecordedAsFailed() {
        // Both a direct MP4 and an HLS master under the unknown id "x" are expected to answer 404.
        for (url in listOf("$media/video/movie/x/video.mp4", "$media/hls/movie/x/master.m3u8")) {
            val id = start(url)
            // The path is taken before the service runs, so the test can check that the partial
            // file is removed afterwards.
            val path = row(id).filePath!!
            val failed = runService().finished(id)
            assertEquals("FAILED", failed.downloadStatus)
            assertNull(failed.filePath)
            assertFalse(File(path).exists())
            val progress = DownloadHelper.downloadProgressMap.value.getValue(id)
            assertTrue(progress.isFailed)
            assertTrue(progress.errorMessage!!, progress.errorMessage!!.contains("404"))
        }
    }

    @Test
    fun cancelStopsADownloadBeforeOrWhileItRuns() {
        // Before the service has started it
        val queued = start("$media/video/movie/7101/video.mp4")
        val queuedPath = row(queued).filePath!!
        DownloadHelper.cancelDownload(app, queued)
        // cancelDownload updates the row asynchronously, hence the wait.
        until { row(queued).downloadStatus == "CANCELLED" }
        // The service still handles the queued start, stops itself and leaves the row CANCELLED.
        assertEquals("CANCELLED", runService().finished(queued).downloadStatus)
        assertFalse(File(queuedPath).exists())

        // While it runs: a host that sends its body slowly
        val slow = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            slow.accept().use { socket ->
                socket.getInputStream().read(ByteArray(8192))
                val out = socket.getOutputStream()
                // The headers promise 100,000,000 bytes, while the loop below sends 1 KiB every 20
                // ms (about 50 KiB/s), so the download can never finish within the test.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 100000000\r\n\r\n".toByteArray())
                // Writing throws once the client closes the socket after the cancel, which ends
                // the loop and the thread.
                try { while (true) { out.write(ByteArray(1024)); out.flush(); Thread.sleep(20) } } catch (e: IOException) { }
            }
        }
        val running = start("http://127.0.0.1:${slow.localPort}/video.mp4")
        val runningPath = row(running).filePath!!
        val service = runService()
        // Waits for bytes on disk, so the cancel arrives mid-transfer and not before the request.
        until { File(runningPath).length() > 0 }
        DownloadHelper.cancelDownload(app, running)
        assertEquals("CANCELLED", service.finished(running).downloadStatus)
        assertFalse(File(runningPath).exists())
        // A cancelled download leaves no entry in the progress map.
        assertFalse(running in DownloadHelper.downloadProgressMap.value)
        slow.close()
    }

    @Test
    fun openDownloadedFileOffersTheFileThroughTheFileProviderOrElseTheStream() {
        val url = "$media/video/movie/7101/video.mp4"
        val id = start(url)
        val done = runService().finished(id)
        fun opened(): Intent {
            DownloadHelper.openDownloadedFile(app, done)
            // The started activity must be a chooser; the view intent it wraps is read from
            // EXTRA_INTENT.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }

        val view = opened()
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.evrafen.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Querying the content URI must report the file's own name and size through the
        // OpenableColumns.
        app.contentResolver.query(view.data!!, null, null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals(File(done.filePath!!).name, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(File(done.filePath!!).length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }

        // Once the file is gone, the view intent points at the original stream URL instead.
        File(done.filePath!!).delete()
        assertEquals(url, opened().dataString)
    }
}
