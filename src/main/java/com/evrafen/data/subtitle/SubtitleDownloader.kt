package com.evrafen.data.subtitle

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object SubtitleDownloader {
    private const val TAG = "SubtitleDownloader"

    /**
     * One lazily built client shared by every call, with 15-second connect and read timeouts,
     * following redirects including HTTP to HTTPS switches.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    suspend fun downloadSubtitle(context: Context, rawUrl: String): SubtitleFileResult? = withContext(Dispatchers.IO) {
        if (rawUrl.isBlank()) return@withContext null

        // If it's already a local file, just return it
        if (rawUrl.startsWith("file://")) {
            val uri = try { Uri.parse(rawUrl) } catch (_: Exception) { null } ?: return@withContext null
            // For local files the type comes only from ".vtt" appearing anywhere in the URL, and
            // anything else is labelled SubRip.
            val mimeType = if (rawUrl.contains(".vtt", ignoreCase = true)) "text/vtt" else "application/x-subrip"
            return@withContext SubtitleFileResult(uri, mimeType)
        }

        try {
            val cacheDir = File(context.cacheDir, "subtitles")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // Create file name based on hashed URL
            val hash = md5(rawUrl)
            // md5 gives the same name for the same URL on every call, so these paths act as cache
            // keys. The .vtt candidate is checked before the .srt one.
            val vttFile = File(cacheDir, "sub_$hash.vtt")
            val srtFile = File(cacheDir, "sub_$hash.srt")

            // Check cache first
            if (vttFile.exists() && vttFile.length() > 50) {
                return@withContext SubtitleFileResult(Uri.fromFile(vttFile), "text/vtt")
            }
            // A cached file of 50 bytes or less counts as missing and is downloaded again.
            if (srtFile.exists() && srtFile.length() > 50) {
                return@withContext SubtitleFileResult(Uri.fromFile(srtFile), "application/x-subrip")
            }

            // Download
            val request = Request.Builder()
                .url(rawUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                .header("Accept", "*/*")
                .build()

            // A blocking execute is acceptable here because the whole block already runs on
            // Dispatchers.IO.
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.w(TAG, "Subtitle HTTP ${response.code} for $rawUrl")
                response.close()
                return@withContext null
            }

            val body = response.body ?: return@withContext null

            // Handle gzip if necessary
            val isGzip = rawUrl.endsWith(".gz", ignoreCase = true) ||
                         response.header("Content-Encoding")?.contains("gzip", ignoreCase = true) == true

            // Either signal enables decompression. For example, "subs.srt.gz" is gunzipped even
            // without a Content-Encoding header.
            val streamToRead = if (isGzip) {
                GZIPInputStream(body.byteStream())
            } else {
                body.byteStream()
            }

            // The whole body is read into memory, and use closes the reader and the stream beneath
            // it.
            val text = BufferedReader(InputStreamReader(streamToRead, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }

            // Validate content
            val cleanText = text.replace("\uFEFF", "").trim()
            // Any trimmed text longer than 30 characters passes, so the marker checks only matter
            // for short bodies such as a bare "WEBVTT".
            val isValid = cleanText.contains("-->") ||
                    cleanText.startsWith("WEBVTT", ignoreCase = true) ||
                    cleanText.contains("Dialogue:", ignoreCase = true) ||
                    cleanText.contains("<tt", ignoreCase = true) ||
                    cleanText.contains("STYLE", ignoreCase = true) ||
                    cleanText.length > 30

            // Empty or whitespace-only bodies are rejected here.
            if (cleanText.isBlank() || !isValid) {
                Log.w(TAG, "Subtitle at $rawUrl contains invalid content")
                return@withContext null
            }

            // VTT wins over ASS. A URL containing ".vtt" whose text has "Dialogue:" is still saved
            // as .vtt with text/vtt.
            val isVtt = cleanText.startsWith("WEBVTT", ignoreCase = true) || rawUrl.contains(".vtt", ignoreCase = true)
            val isAss = cleanText.contains("Dialogue:", ignoreCase = true) || rawUrl.contains(".ass", ignoreCase = true) || rawUrl.contains(".ssa", ignoreCase = true)
            val extension = if (isVtt) "vtt" else if (isAss) "ass" else "srt"
            val mimeType = if (isVtt) "text/vtt" else if (isAss) "text/x-ssa" else "application/x-subrip"

            val targetFile = File(cacheDir, "sub_$hash.$extension")
            // writeText replaces any existing file with the same name.
            targetFile.writeText(cleanText, Charsets.UTF_8)

            Log.d(TAG, "Successfully downloaded & cached subtitle ($mimeType) to ${targetFile.absolutePath}")

            return@withContext SubtitleFileResult(Uri.fromFile(targetFile), mimeType)
        } catch (e: Exception) {
            // Timeouts, gzip format errors and disk failures all end here, logged by message only.
            Log.e(TAG, "Subtitle download error for $rawUrl: ${e.message}")
            return@withContext null
        }
    }

    /**
     * The result is two lowercase hex digits per digest byte, 32 characters in all.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
