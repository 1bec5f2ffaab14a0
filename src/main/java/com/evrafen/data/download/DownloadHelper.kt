/*
 * Starts and tracks media downloads, and offers helpers that copy, open or hand off stream links.
 * startDownload inserts a Room row and seeds an in-memory progress entry under the returned row
 * id. It then shows a toast on the main thread and hands the transfer to a background service,
 * which reports back through the three public updateProgress methods. Each update copies the
 * current map, replaces one key and publishes the new map, so collectors of the StateFlow always
 * get a whole snapshot. @Synchronized on the object serializes these read-modify-write steps, and
 * the remaining methods are stateless wrappers around the clipboard, intents, the system
 * DownloadManager and byte formatting.
 */
package com.evrafen.data.download

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider

import com.evrafen.data.db.AppDatabase
import com.evrafen.data.db.DownloadEntity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A single object holds one process-wide progress map that every caller shares; the map lives only
 * in memory, so its entries vanish when the process dies, while the Room rows stay.
 */
object DownloadHelper {

    /**
     * Internal so other classes in the module can post notifications on the same channel id that
     * initNotificationChannel creates.
     */
    internal const val CHANNEL_ID = "cinestream_downloads"

    // Active downloads progress flow for real-time UI progress bars
    private val _downloadProgressMap = MutableStateFlow<Map<Long, ActiveDownloadProgress>>(emptyMap())
    /**
     * Keys are the Room row ids returned by insertDownload. An entry stays after it completes or
     * fails, and only cancelDownload removes one.
     */
    val downloadProgressMap: StateFlow<Map<Long, ActiveDownloadProgress>> = _downloadProgressMap.asStateFlow()

    /**
     * Initializes Android Notification Channel for Foreground Download notifications.
     */
    private fun initNotificationChannel(context: Context) {
        // Notification channels exist only from API 26 (O); on older versions nothing is created
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Creating a channel whose id already exists only updates its name and
                // description, so running this on every startDownload creates no duplicates.
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "NOTTIV Background Downloads",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Download notifications for NOTTIV media"
                    setShowBadge(false)
                }
                // The as? cast yields null instead of throwing, and the ?. call then skips channel
                // creation.
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                notificationManager?.createNotificationChannel(channel)
            } catch (e: Exception) {
                // Ignore channel initialization errors
            }
        }
    }

    /**
     * Kicks off downloading a media stream (MP4 or HLS M3U8) into the app's local storage.
     */
    suspend fun startDownload(
        context: Context,
        tmdbId: Long,
        mediaType: String,
        title: String,
        posterPath: String?,
        backdropPath: String?,
        seasonNumber: Int,
        episodeNumber: Int,
        streamUrl: String,
        mimeType: String = "video/mp4",
        qualityLabel: String = "Direct HD Video",
        headers: Map<String, String> = emptyMap(),
        subtitleUrls: Array<String> = emptyArray()
    ): Long = withContext(Dispatchers.IO) {
        initNotificationChannel(context)

        val db = AppDatabase.getInstance(context)
        val dao = db.mediaDao()

        // Create clean file names
        val safeTitle = title.replace(Regex("[^a-zA-Z0-9.-]"), "_").take(40)
        // The test ignores case and matches "hls" anywhere in the URL, not only in the path.
        // Either match picks the ts extension and the video/mp2t mime type for the Room row.
        val isHls = streamUrl.contains(".m3u8", ignoreCase = true) || streamUrl.contains("hls", ignoreCase = true)
        val ext = if (isHls) "ts" else "mp4"
        
        // Example: title "Star Wars: Ep 4", tv, season 1, episode 3, clock ending in 5678 gives
        // "Star_Wars__Ep_4_S01E03_5678.ts". The suffix is millis % 10000, so it runs from 0 to
        // 9999 unpadded, and a clock ending in 0042 gives "_42".
        val fileName = if (mediaType.equals("tv", ignoreCase = true)) {
            "${safeTitle}_S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}_${System.currentTimeMillis() % 10000}.$ext"
        } else {
            "${safeTitle}_Movie_${System.currentTimeMillis() % 10000}.$ext"
        }

        // getExternalFilesDir returns null when shared storage is unavailable, and the app's
        // internal filesDir is used instead. Both are app-specific folders that need no storage
        // permission.
        val baseStorage = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        // Creates the Downloads subfolder and its parents on first use and reuses it afterwards.
        val downloadDir = File(baseStorage, "Downloads").apply { if (!exists()) mkdirs() }
        // Only builds the path; no bytes are written here.
        val targetFile = File(downloadDir, fileName)

        // Insert initial download entity into Room Database
        val entity = DownloadEntity(
            tmdbId = tmdbId,
            mediaType = mediaType,
            title = title,
            posterPath = posterPath,
            backdropPath = backdropPath,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            streamUrl = streamUrl,
            mimeType = if (isHls) "video/mp2t" else "video/mp4",
            qualityLabel = qualityLabel,
            downloadStatus = "DOWNLOADING",
            filePath = targetFile.absolutePath
        )
        // The returned row id keys the progress map and is passed to the service, so the insert
        // must come first. The entity records filePath before the file exists, with fileSizeFormatted
        // left null while the size is unknown.
        val downloadId = dao.insertDownload(entity)

        // Initialize active progress state for immediate feedback
        updateProgress(downloadId, tmdbId, mediaType, seasonNumber, episodeNumber, title, progressPercent = 0, bytesDownloaded = 0, totalBytes = -1)
        
        // Toasts must be shown on the main thread, and this block otherwise runs on the IO
        // dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Starting Download in Background: $title", Toast.LENGTH_SHORT).show()
        }

        // Start the background download service
        CinestreamDownloadService.startDownload(
            context = context,
            downloadId = downloadId,
            streamUrl = streamUrl,
            title = title,
            mediaType = mediaType,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            subtitleUrls = subtitleUrls,
            headers = headers
        )

        // Callers use this row id to watch downloadProgressMap or to call cancelDownload.
        downloadId
    }

    /**
     * Updates the active progress state of a running download.
     */
    @Synchronized
    fun updateProgressActive(downloadId: Long, progressPercent: Int, bytesDownloaded: Long, totalBytes: Long) {
        // Metadata comes from the existing entry. If none exists, for example after cancelDownload
        // removed it, the placeholders 0, "movie", 1, 1 and "Media Download" are used, and the
        // entry is re-added with them.
        val current = _downloadProgressMap.value.toMutableMap()
        val existing = current[downloadId]
        // isDone and isFailed are reset to false on every call.
        current[downloadId] = ActiveDownloadProgress(
            downloadId = downloadId,
            tmdbId = existing?.tmdbId ?: 0,
            mediaType = existing?.mediaType ?: "movie",
            seasonNumber = existing?.seasonNumber ?: 1,
            episodeNumber = existing?.episodeNumber ?: 1,
            title = existing?.title ?: "Media Download",
            progressPercent = progressPercent,
            bytesDownloaded = bytesDownloaded,
            totalBytes = totalBytes,
            isDone = false,
            isFailed = false
        )
        _downloadProgressMap.value = current
    }

    /**
     * Marks download complete in active progress map.
     */
    @Synchronized
    fun updateProgressCompleted(downloadId: Long, totalBytes: Long) {
        // Sets progress to 100 and bytesDownloaded equal to totalBytes, whatever was reported
        // before.
        val current = _downloadProgressMap.value.toMutableMap()
        val existing = current[downloadId]
        current[downloadId] = ActiveDownloadProgress(
            downloadId = downloadId,
            tmdbId = existing?.tmdbId ?: 0,
            mediaType = existing?.mediaType ?: "movie",
            seasonNumber = existing?.seasonNumber ?: 1,
            episodeNumber = existing?.episodeNumber ?: 1,
            title = existing?.title ?: "Media Download",
            progressPercent = 100,
            bytesDownloaded = totalBytes,
            totalBytes = totalBytes,
            isDone = true,
            isFailed = false
        )
        _downloadProgressMap.value = current
    }

    /**
     * Marks download failed in active progress map.
     */
    @Synchronized
    fun updateProgressFailed(downloadId: Long, errorMessage: String) {
        // Zeroes every counter but keeps the metadata and the message; the failed entry stays in
        // the map until it is cancelled.
        val current = _downloadProgressMap.value.toMutableMap()
        val existing = current[downloadId]
        current[downloadId] = ActiveDownloadProgress(
            downloadId = downloadId,
            tmdbId = existing?.tmdbId ?: 0,
            mediaType = existing?.mediaType ?: "movie",
            seasonNumber = existing?.seasonNumber ?: 1,
            episodeNumber = existing?.episodeNumber ?: 1,
            title = existing?.title ?: "Media Download",
            progressPercent = 0,
            bytesDownloaded = 0,
            totalBytes = 0,
            isDone = false,
            isFailed = true,
            errorMessage = errorMessage
        )
        _downloadProgressMap.value = current
    }

    /**
     * Helper function to update progress states in real-time.
     */
    @Synchronized
    private fun updateProgress(
        downloadId: Long,
        tmdbId: Long = 0,
        mediaType: String = "movie",
        seasonNumber: Int = 1,
        episodeNumber: Int = 1,
        title: String,
        progressPercent: Int,
        bytesDownloaded: Long,
        totalBytes: Long
    ) {
        // Unlike the public updaters, this one takes its metadata from the caller instead of an
        // existing entry. startDownload seeds it with totalBytes -1 before any size is reported.
        // isDone, isFailed and errorMessage are left to the ActiveDownloadProgress defaults.
        val current = _downloadProgressMap.value.toMutableMap()
        current[downloadId] = ActiveDownloadProgress(
            downloadId = downloadId,
            tmdbId = tmdbId,
            mediaType = mediaType,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            title = title,
            progressPercent = progressPercent,
            bytesDownloaded = bytesDownloaded,
            totalBytes = totalBytes
        )
        _downloadProgressMap.value = current
    }

    /**
     * Cancels an active media download.
     */
    @Synchronized
    fun cancelDownload(context: Context, downloadId: Long) {
        // The service is told first, and then the UI entry is dropped.
        CinestreamDownloadService.cancelDownload(context, downloadId)
        
        // Also remove from active flow to clear from UI immediately
        val current = _downloadProgressMap.value.toMutableMap()
        // Only the in-memory entry goes; the Room row and any partial file are not touched here.
        current.remove(downloadId)
        _downloadProgressMap.value = current
    }

    /**
     * Copies the direct stream URL to the system clipboard.
     */
    fun copyStreamLink(context: Context, streamUrl: String, label: String = "Direct Stream URL") {
        try {
            // The plain as cast throws if the service is not a ClipboardManager; the catch below
            // reports that in a toast.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(label, streamUrl)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "Direct stream link copied to clipboard!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Failed to copy: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Launches external Media Players (VLC, 1DM, ADM) to play or download the stream.
     */
    fun openInExternalApp(context: Context, streamUrl: String, title: String, mimeType: String = "video/*") {
        try {
            // Uri.parse does not validate the URL. The "title" extra is a plain string that
            // receiving apps may read or ignore.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(streamUrl), mimeType)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("title", title)
            }
            // The chooser shows the app picker every time. Both the inner intent and the chooser
            // carry NEW_TASK, which starting an activity from a non-Activity context requires.
            val chooser = Intent.createChooser(intent, "Open or Download Stream with...")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If no app can handle the intent this throws ActivityNotFoundException, which the
            // catch turns into a toast.
            context.startActivity(chooser)
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "No compatible external app found (VLC, 1DM, ADM)",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Launches an external player to view the locally downloaded video file.
     */
    fun openDownloadedFile(context: Context, download: DownloadEntity) {
        try {
            val path = download.filePath
            // A blank path, a missing file or a zero-length file all fall back to opening the
            // stream URL instead.
            if (path.isNullOrBlank()) {
                openInExternalApp(context, download.streamUrl, download.title, download.mimeType)
                return
            }
            val file = File(path)
            if (!file.exists() || file.length() <= 0L) {
                openInExternalApp(context, download.streamUrl, download.title, download.mimeType)
                return
            }

            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie under one of its configured paths; otherwise this throws
            // IllegalArgumentException, caught below.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, download.mimeType)
                // READ_URI_PERMISSION lets the chosen player read the content URI. For HLS rows
                // the stored mime type is video/mp2t.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "Play downloaded video with...")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            // If opening the local file fails, fall back to the stream URL
            openInExternalApp(context, download.streamUrl, download.title, download.mimeType)
        }
    }

    /**
     * Enqueues an Android standard DownloadManager request.
     */
    fun downloadViaAndroidDownloadManager(
        context: Context,
        streamUrl: String,
        title: String,
        mediaType: String = "movie",
        seasonNumber: Int = 1,
        episodeNumber: Int = 1,
        headers: Map<String, String> = emptyMap()
    ): Long {
        return try {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Same sanitizing as startDownload, but with no time suffix and always mp4: tv, season
            // 2, episode 10 of "Show" gives "Show_S02E10.mp4".
            val safeTitle = title.replace(Regex("[^a-zA-Z0-9.-]"), "_").take(40)
            val ext = "mp4"
            val fileName = if (mediaType.equals("tv", ignoreCase = true)) {
                "${safeTitle}_S${seasonNumber.toString().padStart(2, '0')}E${episodeNumber.toString().padStart(2, '0')}.$ext"
            } else {
                "${safeTitle}_Movie.$ext"
            }

            // DownloadManager.Request accepts only http and https URIs and throws
            // IllegalArgumentException for others, which the catch reports.
            val uri = Uri.parse(streamUrl)
            val request = DownloadManager.Request(uri).apply {
                setTitle(title)
                setDescription("Downloading $title to device storage")
                // The system notification is shown while the file downloads and stays after it
                // completes.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file goes to public Downloads/EVRAFEN/ and is managed by the system, not
                // recorded in Room.
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "EVRAFEN/${fileName}"
                )
                // Lets the transfer run on metered and roaming networks.
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                headers.forEach { (key, value) -> addRequestHeader(key, value) }
            }

            // enqueue returns the system's download id, which is unrelated to the Room ids in the
            // progress map; -1 is returned on failure.
            val id = downloadManager.enqueue(request)
            Toast.makeText(context, "Queued in Android System Download Manager!", Toast.LENGTH_SHORT).show()
            id
        } catch (e: Exception) {
            Toast.makeText(context, "System download failed: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            -1
        }
    }

    /**
     * Format byte size to human-readable format.
     */
    fun formatBytes(bytes: Long): String {
        // Uses 1024-based units, and zero or negative input gives "0 B". Examples: 512 gives "512
        // B", 1,572,864 gives "1.5 MB" and 3,221,225,472 gives "3.00 GB". String.format uses the
        // default locale, so the decimal separator may be a comma.
        if (bytes <= 0) return "0 B"
        val kb = bytes.toDouble() / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        return when {
            gb >= 1.0 -> String.format("%.2f GB", gb)
            mb >= 1.0 -> String.format("%.1f MB", mb)
            kb >= 1.0 -> String.format("%.0f KB", kb)
            else -> "$bytes B"
        }
    }
}
