/*
 * Saves streams to disk in a foreground service, one coroutine per download row. startDownload
 * packs the row id, URL, headers and subtitle URLs into an Intent; onStartCommand goes foreground,
 * registers a job in the shared jobs map and runs download, which takes the target path from the
 * row, writes the video, fetches subtitles and records COMPLETED, FAILED or CANCELLED through
 * MediaDao. cancelDownload cancels the job in this process or, when there is none, marks a still
 * DOWNLOADING row cancelled itself. The service stops itself once the jobs map is empty.
 */
package com.evrafen.data.download

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.evrafen.data.db.AppDatabase

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray

/**
 * Foreground service that saves a stream into the file DownloadHelper recorded in the download's
 * row: an MP4 as it comes, an HLS stream segment after segment into one .ts file, and the stream's
 * subtitles beside it.
 */
class CinestreamDownloadService : Service() {

    /**
     * SupervisorJob keeps one failing download from cancelling the others; IO suits the blocking
     * OkHttp calls and file writes every job makes. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val notificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    // Read before jobs is checked when a job ends, so a start arriving meanwhile keeps the service
    @Volatile private var lastStartId = 0

    /**
     * Only started, never bound; cancelDownload reaches the jobs through the companion map
     * instead.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Reads the extras startDownload wrote; a missing title becomes "Media Download".
     * START_NOT_STICKY means a killed process is not restarted with this intent, which is why
     * cancelDownload also handles rows left in DOWNLOADING with no job.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent ?: return START_NOT_STICKY
        val downloadId = intent.getLongExtra(EXTRA_DOWNLOAD_ID, -1L)
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Media Download"
        // For a "tv" item, in any letter case, season and episode are padded to two digits: season
        // 1, episode 12 gives "Title S01E12"; a missing number counts as 1.
        val label = if (intent.getStringExtra(EXTRA_MEDIA_TYPE).equals("tv", ignoreCase = true)) {
            "$title S${intent.getIntExtra(EXTRA_SEASON, 1).toString().padStart(2, '0')}E${intent.getIntExtra(EXTRA_EPISODE, 1).toString().padStart(2, '0')}"
        } else title
        val subtitleUrls = intent.getStringArrayExtra(EXTRA_SUBTITLE_URLS) ?: emptyArray()
        val headerBundle = intent.getBundleExtra(EXTRA_HEADERS)
        // Headers travel as a Bundle of strings; a key whose value is missing becomes an empty
        // header value.
        val headers = headerBundle?.keySet()?.associateWith { headerBundle.getString(it).orEmpty() } ?: emptyMap()

        // startForegroundService obliges the service to call startForeground within a few seconds
        ServiceCompat.startForeground(
            this,
            notificationId(downloadId),
            buildNotification(label, "Starting download...", 0, ongoing = true),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )

        // Registered before it starts, so a quick job cannot finish before it is in the map
        val job = scope.launch(start = CoroutineStart.LAZY) {
            download(downloadId, streamUrl, label, headers, subtitleUrls)
        }
        jobs[downloadId] = job
        lastStartId = startId
        // lastStartId is also set before the start, so the finished job's stopSelf uses an id at
        // least as new as this one.
        job.start()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels every running job; each job's catch block then deletes its files and records
        // CANCELLED under NonCancellable.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Runs one download to its end. file and subtitleFiles are held outside the try so the catch
     * can delete whatever was written; finalNotification stays null on cancel or early return,
     * which makes finally remove the notification instead of replacing it.
     */
    private suspend fun download(
        downloadId: Long,
        streamUrl: String,
        label: String,
        headers: Map<String, String>,
        subtitleUrls: Array<String>
    ) {
        val dao = AppDatabase.getInstance(applicationContext).mediaDao()
        var file: File? = null
        val subtitleFiles = mutableListOf<File>()
        var finalNotification: Notification? = null
        try {
            // The row names the target file; a row deleted or cancelled before the start is left alone
            val entity = dao.getDownloadById(downloadId)?.takeIf { it.downloadStatus == STATUS_DOWNLOADING } ?: return
            // A row without filePath also returns early; parent folders are created because the
            // path may point into a folder not made yet.
            val target = File(entity.filePath ?: return).also { file = it }
            target.parentFile?.mkdirs()

            val progress = Progress(downloadId, label)
            // One output stream for the whole video: when the row's mimeType is "video/mp2t" the
            // HLS segments are appended to it in playlist order, giving a single .ts file; any
            // other type is copied as one body.
            target.outputStream().use { output ->
                if (entity.mimeType == "video/mp2t") {
                    val segments = mediaSegments(streamUrl, headers)
                    // An empty playlist fails the download instead of leaving an empty file marked
                    // complete.
                    if (segments.isEmpty()) throw IOException("No segments in playlist")
                    segments.forEachIndexed { index, segment ->
                        fetchInto(segment, headers, output) { read, _ -> progress.bytes += read }
                        // HLS percent counts finished segments, not bytes, and passes -1 as size:
                        // with 250 segments, segment 2 gives 200/250 = 0 and segment 3 gives
                        // 300/250 = 1; index is zero-based, so the last segment gives exactly 100.
                        progress.report(((index + 1) * 100L / segments.size).toInt(), -1L)
                    }
                } else {
                    // Percent is bytes over the Content-Length: 3 MB of 200 MB gives 300/200 = 1;
                    // with no length (-1) it stays 0 and Progress reports every 1 MB instead.
                    fetchInto(streamUrl, headers, output) { read, total ->
                        progress.bytes += read
                        progress.report(if (total > 0) (progress.bytes * 100 / total).toInt() else 0, total)
                    }
                }
            }

            // ensureActive is checked per subtitle because downloadSubtitle does not suspend and
            // swallows its exceptions, so a cancel stops the loop at the next subtitle rather than
            // after all of them.
            subtitleUrls.forEachIndexed { index, url ->
                currentCoroutineContext().ensureActive()
                downloadSubtitle(url, headers, target, index + 1)?.let { subtitleFiles += it }
            }
            // Subtitles are recorded as file URIs: the first fills subtitlePath and all of them,
            // as a JSON array, fill subtitlesJson; with none, both are null.
            val subtitleUris = subtitleFiles.map { Uri.fromFile(it).toString() }

            dao.updateDownloadCompleted(
                downloadId,
                STATUS_COMPLETED,
                target.absolutePath,
                subtitleUris.firstOrNull(),
                if (subtitleUris.isEmpty()) null else JSONArray(subtitleUris).toString()
            )
            // The size is read after the output stream was closed by use, so it counts every byte
            // written.
            dao.updateDownloadFileSize(downloadId, DownloadHelper.formatBytes(target.length()))
            DownloadHelper.updateProgressCompleted(downloadId, target.length())
            finalNotification = buildNotification(label, "Download complete (${DownloadHelper.formatBytes(target.length())})", 100, ongoing = false)
        } catch (e: Exception) {
            // A read broken off by cancel counts as cancelled, not failed
            val cancelled = !currentCoroutineContext().isActive
            // NonCancellable lets the deletes and the status write run even when this coroutine is
            // already cancelled; without it the suspending DAO call could itself be cancelled and
            // the row would stay DOWNLOADING.
            withContext(NonCancellable) {
                file?.delete()
                subtitleFiles.forEach { it.delete() }
                dao.updateDownloadStatus(downloadId, if (cancelled) STATUS_CANCELLED else STATUS_FAILED, null)
            }
            // A cancel posts no failed progress and no final notification, so finally simply
            // removes the notification.
            if (!cancelled) {
                DownloadHelper.updateProgressFailed(downloadId, e.message ?: "Download failed")
                finalNotification = buildNotification(label, "Download failed", 0, ongoing = false)
            }
        } finally {
            // finally runs after success, failure, cancel and the early returns alike, so the map
            // entry is removed in every case.
            jobs.remove(downloadId)
            val startId = lastStartId
            if (jobs.isEmpty()) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                // Android ignores stopSelf(int) when a newer start id has been delivered since;
                // foreground is dropped first, which also removes the ongoing notification before
                // the final one is posted below.
                stopSelf(startId)
            }
            // Posted after stopForeground, so the complete or failed notice stays as an ordinary
            // notification under the same id.
            finalNotification?.let { notificationManager.notify(notificationId(downloadId), it) }
                ?: notificationManager.cancel(notificationId(downloadId))
        }
    }

    /**
     * Segment URLs of the HLS playlist at [url]; a master playlist is followed to its variant with
     * the highest BANDWIDTH. Relative URIs are resolved against the playlist's own (final) URL.
     */
    private fun mediaSegments(url: String, headers: Map<String, String>): List<String> {
        // base is the URL the response finally came from, after redirects, so relative paths
        // resolve against it. A master playlist is recognised by any #EXT-X-STREAM-INF line, and
        // its URI is the first non-empty line below it not starting with #. Example: variants with
        // BANDWIDTH=800000 and BANDWIDTH=2500000 pick the second; a tag without a readable
        // BANDWIDTH counts as 0, and on a tie the first wins.
        val (base, text) = fetchText(url, headers)
        val lines = text.lines().map { it.trim() }
        val variant = lines.withIndex()
            .filter { it.value.startsWith("#EXT-X-STREAM-INF") }
            .maxByOrNull { BANDWIDTH.find(it.value)?.groupValues?.get(1)?.toLongOrNull() ?: 0L }
            ?.let { (index, _) -> lines.drop(index + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } }
        // Recursion fetches the chosen variant and reads its segments the same way.
        if (variant != null) return mediaSegments(resolve(base, variant), headers)
        // In a media playlist every non-empty line not starting with # is a segment URI, kept in
        // order.
        return lines.filter { it.isNotEmpty() && !it.startsWith("#") }.map { resolve(base, it) }
    }

    /**
     * A relative "seg1.ts" in a playlist under folder a/ resolves to a/seg1.ts on the same host; a
     * reference that cannot be resolved is returned as given.
     */
    private fun resolve(base: HttpUrl, reference: String): String = base.resolve(reference)?.toString() ?: reference

    /**
     * Blocking; any non-2xx status throws, and a missing body reads as empty text.
     */
    private fun fetchText(url: String, headers: Map<String, String>): Pair<HttpUrl, String> =
        client.newCall(request(url, headers)).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.request.url to (response.body?.string() ?: "")
        }

    /**
     * Appends the body at [url] to [output] as it comes, calling [onChunk] with each chunk's size
     * and the announced content length (-1 when unknown).
     */
    private suspend fun fetchInto(url: String, headers: Map<String, String>, output: OutputStream, onChunk: (Int, Long) -> Unit) {
        // ensureActive runs between each read and its write, so after a cancel nothing more is
        // appended; contentLength is -1 when the server sends no length. Segments are not retried:
        // one failed segment throws and fails the whole download.
        client.newCall(request(url, headers)).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val body = response.body ?: throw IOException("Empty response for $url")
            val input = body.byteStream()
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                currentCoroutineContext().ensureActive()
                output.write(buffer, 0, read)
                onChunk(read, body.contentLength())
            }
        }
    }

    /**
     * Saves one subtitle beside [video] as "<video name>_sub<n>.vtt" (or ".srt"); null when it
     * cannot be fetched, so one bad subtitle does not fail the download.
     */
    private fun downloadSubtitle(url: String, headers: Map<String, String>, video: File, number: Int): File? = try {
        val text = fetchText(url, headers).second
        // VTT when the text, past a byte-order mark and leading blanks or line breaks, begins with
        // WEBVTT, or when the URL contains .vtt; anything else is saved as .srt.
        val isVtt = text.trimStart('\uFEFF', ' ', '\r', '\n').startsWith("WEBVTT") || url.contains(".vtt", ignoreCase = true)
        File(video.parentFile, "${video.nameWithoutExtension}_sub$number.${if (isVtt) "vtt" else "srt"}").apply { writeText(text) }
    } catch (e: Exception) {
        null
    }

    /**
     * Playlists, segments and subtitles all carry the same caller headers; header() keeps one
     * value per name.
     */
    private fun request(url: String, headers: Map<String, String>): Request =
        Request.Builder().url(url).apply { headers.forEach { (name, value) -> header(name, value) } }.build()

    /**
     * Ongoing notifications show the download icon and a progress bar that is indeterminate while
     * percent is 0; finished ones show the done icon and no bar. setOnlyAlertOnce keeps the
     * frequent updates from alerting again.
     */
    private fun buildNotification(label: String, text: String, percent: Int, ongoing: Boolean): Notification =
        NotificationCompat.Builder(this, DownloadHelper.CHANNEL_ID)
            .setSmallIcon(if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(label)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .apply { if (ongoing) setProgress(100, percent, percent == 0) }
            .build()

    /**
     * Byte count of one download; only a new percent, or another REPORT_STEP_BYTES while the size
     * is unknown, reaches the map and the notification.
     */
    private inner class Progress(private val downloadId: Long, private val label: String) {
        // Increased directly by the onChunk lambdas in download.
        var bytes = 0L
        private var lastPercent = -1
        private var lastBytes = 0L

        fun report(percent: Int, totalBytes: Long) {
            // With unknown size at 0%, reports come about every 1 MB: 0.9 MB since the last report
            // is skipped, 1.0 MB is reported.
            if (percent == lastPercent && (totalBytes > 0 || bytes - lastBytes < REPORT_STEP_BYTES)) return
            lastPercent = percent
            lastBytes = bytes
            // The progress store and the notification are updated together, so both show the same
            // percent.
            DownloadHelper.updateProgressActive(downloadId, percent, bytes, totalBytes)
            notificationManager.notify(
                notificationId(downloadId),
                buildNotification(label, "$percent% (${DownloadHelper.formatBytes(bytes)})", percent, ongoing = true)
            )
        }
    }

    companion object {
        private const val EXTRA_DOWNLOAD_ID = "download_id"
        private const val EXTRA_STREAM_URL = "stream_url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MEDIA_TYPE = "media_type"
        private const val EXTRA_SEASON = "season_number"
        private const val EXTRA_EPISODE = "episode_number"
        private const val EXTRA_SUBTITLE_URLS = "subtitle_urls"
        private const val EXTRA_HEADERS = "headers"

        // Values of DownloadEntity.downloadStatus; DownloadHelper inserts rows as DOWNLOADING
        private const val STATUS_DOWNLOADING = "DOWNLOADING"
        private const val STATUS_COMPLETED = "COMPLETED"
        private const val STATUS_FAILED = "FAILED"
        private const val STATUS_CANCELLED = "CANCELLED"

        private const val NOTIFICATION_ID_BASE = 4200
        private const val BUFFER_SIZE = 64 * 1024
        private const val REPORT_STEP_BYTES = 1024L * 1024L
        /**
         * Requiring ':' or ',' before BANDWIDTH keeps AVERAGE-BANDWIDTH= from matching, since a
         * '-' precedes it there.
         */
        private val BANDWIDTH = Regex("[:,]BANDWIDTH=(\\d+)")

        /**
         * One client shared by every job and service instance, so connections are pooled; built on
         * first use.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        // Running downloads by row id, so cancelDownload can reach them without binding
        private val jobs = ConcurrentHashMap<Long, Job>()

        /**
         * Each download's notification id is 4200 plus its row id, e.g. row 7 uses 4207, so
         * parallel downloads keep separate notifications.
         */
        private fun notificationId(downloadId: Long): Int = NOTIFICATION_ID_BASE + downloadId.toInt()

        /**
         * Call only after DownloadHelper has inserted the row as DOWNLOADING with its filePath,
         * since download takes the target from the row and returns early otherwise.
         */
        fun startDownload(
            context: Context,
            downloadId: Long,
            streamUrl: String,
            title: String,
            mediaType: String,
            seasonNumber: Int,
            episodeNumber: Int,
            subtitleUrls: Array<String> = emptyArray(),
            headers: Map<String, String> = emptyMap()
        ) {
            val intent = Intent(context, CinestreamDownloadService::class.java).apply {
                putExtra(EXTRA_DOWNLOAD_ID, downloadId)
                putExtra(EXTRA_STREAM_URL, streamUrl)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_MEDIA_TYPE, mediaType)
                putExtra(EXTRA_SEASON, seasonNumber)
                putExtra(EXTRA_EPISODE, episodeNumber)
                putExtra(EXTRA_SUBTITLE_URLS, subtitleUrls)
                // Headers go into a Bundle because an Intent cannot carry a Map; onStartCommand
                // turns it back into one.
                putExtra(EXTRA_HEADERS, Bundle().apply { headers.forEach { (name, value) -> putString(name, value) } })
            }
            // On newer Android versions this uses startForegroundService, which is what obliges
            // onStartCommand to go foreground at once.
            ContextCompat.startForegroundService(context, intent)
        }

        fun cancelDownload(context: Context, downloadId: Long) {
            val job = jobs[downloadId]
            if (job != null) {
                // The job deletes its file and records CANCELLED itself
                job.cancel()
                return
            }
            // No job in this process (not started yet, or the process died mid-download)
            CoroutineScope(Dispatchers.IO).launch {
                val dao = AppDatabase.getInstance(context).mediaDao()
                dao.getDownloadById(downloadId)?.takeIf { it.downloadStatus == STATUS_DOWNLOADING }?.let { row ->
                    row.filePath?.let { File(it).delete() }
                    dao.updateDownloadStatus(downloadId, STATUS_CANCELLED, null)
                }
            }
        }
    }
}
