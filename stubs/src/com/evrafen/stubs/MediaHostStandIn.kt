/*
 * Serves fixed files and generated MPEG-TS segments from a loopback HTTP server on a free port.
 * One handler routes GET and HEAD by the first path segment and records each request's headers
 * before answering. It closes every exchange, even on error. start() must run before baseUrl or
 * any URL is used.
 */
package com.evrafen.stubs

/*
 * Stands in for the embed and media host that the streaming servers' URL templates point at, and for
 * the Wyzie subtitle search (sub.wyzie.ru):
 *   GET /embed/movie/{tmdbId}, /embed/tv/{tmdbId}/{season}/{episode}  the embed page (embed.html), whose
 *       player script requests the title's HLS master playlist and WebVTT subtitle (MP4 as fallback)
 *   GET /hls/{title}/master.m3u8 -> /hls/{title}/{variant}/index.m3u8 -> /hls/{title}/{variant}/seg-N.ts
 *   GET /video/{title}/video.mp4, GET /subs/{title}/{lang}.vtt
 *   GET /search?id={tmdbId}[&season=&episode=]  a Wyzie-style JSON list of the subtitles in subs/
 * where {title} is movie/{tmdbId} or tv/{tmdbId}/{season}/{episode}. Answers come from stubs/data/media/;
 * the MPEG-TS segments (ADTS AAC audio) are built from the #EXTINF durations of the variant playlist that
 * names them, so every segment a playlist lists exists.
 *
 * Under Robolectric the WebView loads nothing and runs no script: [pageRequests] reads from the served
 * page the URLs its player script requests, for a test to hand to the scraper session's WebViewClient;
 * [lastRequestHeaders] tells a test what headers the player sent.
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MediaHostStandIn private constructor(private val server: HttpServer, private val dataDir: File) {

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    companion object {
        fun start(): MediaHostStandIn {
            val dataDir = File(System.getProperty("user.dir"), "stubs/data/media")
            require(dataDir.isDirectory) { "media stand-in data not found: $dataDir" }
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "media-stand-in").apply { isDaemon = true } }
            val standIn = MediaHostStandIn(server, dataDir)
            server.createContext("/") { exchange -> standIn.handle(exchange) }
            server.start()
            return standIn
        }

        private const val SAMPLE_RATE = 8000
        private const val SAMPLES_PER_FRAME = 1024
        private const val FRAME_PAYLOAD_BYTES = 32
        private const val PMT_PID = 0x1000
        private const val AUDIO_PID = 0x101
    }

    fun stop() = server.stop(0)

    private val lastHeaders = java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>()

    /** The headers of the last request for [path] (e.g. "/hls/movie/1/master.m3u8"), names lower-cased. */
    fun lastRequestHeaders(path: String): Map<String, String>? = lastHeaders[path]

    /**
     * The URLs the player script of the page at [embedUrl] requests, in the order the script lists
     * them (HLS master playlist, WebVTT subtitle, MP4 fallback), read from the page this host serves.
     */
    fun pageRequests(embedUrl: String): List<String> {
        val connection = URL(embedUrl).openConnection() as HttpURLConnection
        val page = try {
            check(connection.responseCode == 200) { "embed page answered ${connection.responseCode}: $embedUrl" }
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
        val scripts = Regex("<script[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL).findAll(page).map { it.groupValues[1] }
        return scripts.flatMap { script ->
            Regex("[\"'](https?://[^\"'\\s]+)[\"']").findAll(script).map { it.groupValues[1] }
        }.toList()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod
            if (method != "GET" && method != "HEAD") return send(exchange, 405, "text/plain", "method not allowed".toByteArray())
            val path = exchange.requestURI.path
            lastHeaders[path] = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            val parts = path.trim('/').split('/').filter { it.isNotEmpty() }
            when (parts.firstOrNull()) {
                "embed" -> embedPage(exchange, parts.drop(1))
                "hls" -> hls(exchange, parts.drop(1))
                "video" -> withTitle(exchange, parts.drop(1)) { _, rest ->
                    if (rest == listOf("video.mp4")) send(exchange, 200, "video/mp4", File(dataDir, "video.mp4").readBytes())
                    else notFound(exchange)
                }
                "subs" -> withTitle(exchange, parts.drop(1)) { _, rest ->
                    val file = rest.singleOrNull()?.let { File(dataDir, "subs/$it") }
                    // The subtitle file is chosen by its name alone, so every title gets the same
                    // files.
                    if (file != null && file.name.endsWith(".vtt") && file.isFile) send(exchange, 200, "text/vtt; charset=utf-8", file.readBytes())
                    else notFound(exchange)
                }
                "search" -> subtitleSearch(exchange)
                else -> notFound(exchange)
            }
        } catch (e: Exception) {
            send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
        } finally {
            exchange.close()
        }
    }

    /** Splits "movie/{id}/..." or "tv/{id}/{s}/{e}/..." into the title path and the rest. */
    private fun splitTitle(parts: List<String>): Pair<String, List<String>>? {
        fun numeric(s: String?) = s != null && s.isNotEmpty() && s.all { it.isDigit() }
        return when {
            parts.size >= 2 && parts[0] == "movie" && numeric(parts[1]) -> "movie/${parts[1]}" to parts.drop(2)
            parts.size >= 4 && parts[0] == "tv" && numeric(parts[1]) && numeric(parts[2]) && numeric(parts[3]) ->
                "tv/${parts[1]}/${parts[2]}/${parts[3]}" to parts.drop(4)
            else -> null
        }
    }

    private fun withTitle(exchange: HttpExchange, parts: List<String>, block: (String, List<String>) -> Unit) {
        val split = splitTitle(parts) ?: return notFound(exchange)
        block(split.first, split.second)
    }

    private fun embedPage(exchange: HttpExchange, parts: List<String>) {
        val (title, rest) = splitTitle(parts) ?: return notFound(exchange)
        if (rest.isNotEmpty()) return notFound(exchange)
        val page = File(dataDir, "embed.html").readText()
            .replace("{{TITLE}}", title)
            .replace("{{HLS_URL}}", "$baseUrl/hls/$title/master.m3u8")
            .replace("{{SUBTITLE_URL}}", "$baseUrl/subs/$title/en.vtt")
            .replace("{{MP4_URL}}", "$baseUrl/video/$title/video.mp4")
        send(exchange, 200, "text/html; charset=utf-8", page.toByteArray())
    }

    private fun hls(exchange: HttpExchange, parts: List<String>) {
        val (_, rest) = splitTitle(parts) ?: return notFound(exchange)
        val hlsDir = File(dataDir, "hls")
        when {
            // The title part is checked only for its shape, so every title gets the same playlists
            // from hls/.
            rest == listOf("master.m3u8") ->
                send(exchange, 200, "application/vnd.apple.mpegurl", File(hlsDir, "master.m3u8").readBytes())
            rest.size == 2 && rest[1] == "index.m3u8" && File(hlsDir, "${rest[0]}/index.m3u8").isFile ->
                send(exchange, 200, "application/vnd.apple.mpegurl", File(hlsDir, "${rest[0]}/index.m3u8").readBytes())
            rest.size == 2 && rest[1].endsWith(".ts") && File(hlsDir, "${rest[0]}/index.m3u8").isFile -> {
                val segment = segmentTiming(File(hlsDir, "${rest[0]}/index.m3u8"), rest[1]) ?: return notFound(exchange)
                send(exchange, 200, "video/mp2t", tsSegment(segment.first, segment.second))
            }
            else -> notFound(exchange)
        }
    }

    /** Start time and duration (seconds) of [name] in the variant playlist, or null if it is not listed. */
    private fun segmentTiming(playlist: File, name: String): Pair<Double, Double>? {
        var start = 0.0
        var duration = 0.0
        for (line in playlist.readLines().map { it.trim() }) {
            when {
                line.startsWith("#EXTINF:") -> duration = line.removePrefix("#EXTINF:").substringBefore(',').toDouble()
                line.isEmpty() || line.startsWith("#") -> Unit
                line == name -> return start to duration
                else -> start += duration
            }
        }
        return null
    }

    private fun subtitleSearch(exchange: HttpExchange) {
        val query = queryParameters(exchange.requestURI)
        val id = query["id"]
        if (id == null || !id.all { it.isDigit() } || id.isEmpty()) {
            return send(exchange, 400, "application/json", JSONObject().put("message", "id is required").toString().toByteArray())
        }
        val season = query["season"]
        val episode = query["episode"]
        val title = if (season != null && episode != null) "tv/$id/$season/$episode" else "movie/$id"
        val results = JSONArray()
        // The search ignores which title was asked for and lists every .vtt in subs/ for any
        // numeric id. Only the ids and URLs carry the title.
        File(dataDir, "subs").listFiles { f -> f.name.endsWith(".vtt") }.orEmpty().sortedBy { it.name }.forEach { file ->
            val language = file.name.removeSuffix(".vtt")
            // The display name is the header text after "WEBVTT - " on the file's first line.
            val display = file.useLines { it.first() }.substringAfter("WEBVTT", "").trimStart(' ', '-').ifBlank { language }
            results.put(
                JSONObject()
                    .put("id", "$language-${title.replace('/', '-')}")
                    .put("url", "$baseUrl/subs/$title/${file.name}")
                    .put("format", "vtt")
                    .put("display", display)
                    .put("language", language)
                    .put("media", title)
                    .put("isHearingImpaired", false)
            )
        }
        send(exchange, 200, "application/json", results.toString().toByteArray())
    }

    private fun queryParameters(uri: URI): Map<String, String> =
        (uri.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun notFound(exchange: HttpExchange) = send(exchange, 404, "text/plain", "not found".toByteArray())

    private fun send(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.responseHeaders.set("Access-Control-Allow-Origin", "*")
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", body.size.toString())
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    // ── MPEG-TS segment: PAT, PMT and one PES of ADTS AAC frames (8 kHz mono) ────────────────────

    private fun tsSegment(startSeconds: Double, durationSeconds: Double): ByteArray {
        val frameCount = Math.ceil(durationSeconds * SAMPLE_RATE / SAMPLES_PER_FRAME).toInt()
        val adts = ByteArrayOutputStream()
        repeat(frameCount) {
            val frameLength = 7 + FRAME_PAYLOAD_BYTES
            // Sync word, MPEG-4, no CRC; AAC LC, sampling index 11 (8000 Hz), one channel.
            adts.write(byteArrayOf(
                0xFF.toByte(), 0xF1.toByte(), ((1 shl 6) or (11 shl 2)).toByte(), ((1 shl 6) or (frameLength shr 11)).toByte(),
                ((frameLength shr 3) and 0xFF).toByte(), (((frameLength and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()
            ))
            // Each frame's payload is the same fixed number of zero bytes.
            adts.write(ByteArray(FRAME_PAYLOAD_BYTES))
        }
        val pts = Math.round(startSeconds * 90_000)
        val payload = adts.toByteArray()
        val pes = ByteArrayOutputStream().apply {
            write(byteArrayOf(0, 0, 1, 0xC0.toByte()))
            val pesLength = 3 + 5 + payload.size
            write(byteArrayOf((pesLength shr 8).toByte(), pesLength.toByte(), 0x80.toByte(), 0x80.toByte(), 5))
            write(byteArrayOf(
                (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(),
                (((pts shr 14).toInt() and 0xFE) or 1).toByte(), (pts shr 7).toByte(), (((pts shl 1).toInt() and 0xFE) or 1).toByte()
            ))
            write(payload)
        }.toByteArray()

        val out = ByteArrayOutputStream()
        val pat = byteArrayOf(0x00, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte())
        val pmt = byteArrayOf(
            0x02, 0xB0.toByte(), 0x12, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0x00,
            0x0F, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0x00
        )
        out.write(psiPacket(0, pat))
        out.write(psiPacket(PMT_PID, pmt))
        var offset = 0
        var counter = 0
        while (offset < pes.size) {
            val chunk = minOf(184, pes.size - offset)
            val header = byteArrayOf(0x47, ((if (offset == 0) 0x40 else 0) or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0)
            if (chunk == 184) {
                header[3] = (0x10 or (counter and 0x0F)).toByte()
                out.write(header)
            } else {
                // The last packet is filled up with an adaptation field of stuffing bytes.
                header[3] = (0x30 or (counter and 0x0F)).toByte()
                out.write(header)
                val adaptationLength = 183 - chunk
                out.write(adaptationLength)
                if (adaptationLength > 0) {
                    out.write(0x00)
                    out.write(ByteArray(adaptationLength - 1) { 0xFF.toByte() })
                }
            }
            out.write(pes, offset, chunk)
            offset += chunk
            counter++
        }
        return out.toByteArray()
    }

    private fun psiPacket(pid: Int, section: ByteArray): ByteArray {
        val packet = ByteArray(188) { 0xFF.toByte() }
        byteArrayOf(0x47, (0x40 or (pid shr 8)).toByte(), pid.toByte(), 0x10, 0x00).copyInto(packet)
        section.copyInto(packet, 5)
        val crc = crc32Mpeg2(section)
        for (i in 0 until 4) packet[5 + section.size + i] = (crc ushr (24 - 8 * i)).toByte()
        return packet
    }

    private fun crc32Mpeg2(data: ByteArray): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
}
