package com.evrafen.data.scraper

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evrafen.ui.viewmodel.ExtractedStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A WebView-based stream scraper engine that intercepts direct media URLs (e.g. .m3u8, .mpd)
 * from embedded player host websites.
 */
@SuppressLint("SetJavaScriptEnabled")
object StreamScraperEngine {

    /** Maximum time (ms) to wait for stream discovery */
    private const val DISCOVERY_TIMEOUT_MS = 20_000L

    interface ScrapeListener {
        /** Called when a discovered stream passes validation */
        fun onStreamFound(stream: ExtractedStream)

        /** Status update for the UI */
        fun onStatusUpdate(status: String)

        /** Called when scraping experiences an unrecoverable error */
        fun onError(error: String)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    internal var currentSession: ScraperSession? = null

    enum class SessionState {
        ACTIVE,
        FINALIZING,
        COMPLETED,
        CLEANED_UP
    }

    internal class ScraperSession(
        val embedUrl: String,
        val listener: ScrapeListener
    ) {
        val sessionId: String = UUID.randomUUID().toString()
        val state = AtomicReference<SessionState>(SessionState.ACTIVE)

        // Thread-safe individual candidate with synchronized access to its components
        class StreamCandidate(
            val url: String,
            val discoveryMethods: MutableSet<String> = ConcurrentHashMap.newKeySet(),
            val timestamp: Long = System.currentTimeMillis(),
            var confidenceScore: Int = 0,
            var inferredFormat: String = "Unknown",
            var inferredMimeType: String = "video/*",
            var qualityHint: String = "Unknown",
            val headers: ConcurrentHashMap<String, String> = ConcurrentHashMap(),
            @Volatile var isEmitted: Boolean = false
        )

        val candidates = ConcurrentHashMap<String, StreamCandidate>()
        val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        var webView: WebView? = null
            private set

        fun start(context: Context) {
            listener.onStatusUpdate("Observing media resources...")

            mainHandler.post {
                if (this != currentSession || state.get() != SessionState.ACTIVE) return@post

                try {
                    val wv = WebView(context.applicationContext)
                    webView = wv

                    // Accept first- and third-party cookies
                    try {
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        cookieManager.setAcceptThirdPartyCookies(wv, true)
                    } catch (e: Throwable) {
                        // swallow cookie configuration exception
                    }

                    wv.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        allowFileAccess = false // Prevent local file steal
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        javaScriptCanOpenWindowsAutomatically = true
                        mediaPlaybackRequiresUserGesture = false
                        userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
                    }

                    // Resume timers and give the off-screen WebView a layout size
                    try {
                        wv.resumeTimers()
                        wv.onResume()
                        wv.layout(0, 0, 1080, 1920)
                    } catch (e: Throwable) {
                        // swallow layout triggers
                    }

                    // Add interface for native Java to JavaScript callback communication
                    wv.addJavascriptInterface(MediaDiscoveryBridge(this), "CinemaStreamScraper")

                    wv.webChromeClient = ObserverChromeClient(this)
                    wv.webViewClient = ScraperWebViewClient(this)

                    // Load embedded host URL under the given headers
                    val headers = mapOf(
                        "Referer" to embedUrl,
                        "Origin" to embedUrl
                    )
                    wv.loadUrl(embedUrl, headers)

                    // Launch the session-scoped timeout supervisor
                    sessionScope.launch {
                        kotlinx.coroutines.delay(DISCOVERY_TIMEOUT_MS)
                        if (this@ScraperSession == currentSession && state.get() == SessionState.ACTIVE) {
                            Log.i(StreamScraperEngine.TAG, "[$sessionId] Discovery timeout reached.")
                            finalizeAndEmitCandidates()
                        }
                    }
                } catch (e: Exception) {
                    if (this == currentSession) {
                        listener.onError("Failed to initialize discovery: ${e.message}")
                    }
                    cancelSession()
                }
            }
        }

        fun cancelSession() {
            val currentState = state.get()
            if (currentState == SessionState.CLEANED_UP || currentState == SessionState.COMPLETED) {
                return
            }
            state.set(SessionState.COMPLETED)
            Log.i(StreamScraperEngine.TAG, "Session [$sessionId] cancelled.")
            completeAndCleanup()
        }

        private fun completeAndCleanup() {
            state.set(SessionState.COMPLETED)
            sessionScope.cancel("Session completed")

            mainHandler.post {
                val finalState = state.getAndSet(SessionState.CLEANED_UP)
                if (finalState != SessionState.CLEANED_UP) {
                    val wvToDestroy = webView
                    webView = null
                    try {
                        wvToDestroy?.stopLoading()
                        wvToDestroy?.destroy()
                        Log.i(StreamScraperEngine.TAG, "WebView cleaned up for session [$sessionId].")
                    } catch (e: Exception) {
                        Log.e(StreamScraperEngine.TAG, "Error destroying WebView for session [$sessionId]", e)
                    }
                }
            }
        }

        private fun isIgnoredAsset(url: String): Boolean {
            val lower = url.lowercase()
            return lower.endsWith(".css") || lower.contains(".css?") ||
                    lower.endsWith(".js") || lower.contains(".js?") ||
                    lower.endsWith(".txt") || lower.contains(".txt?") ||
                    lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
                    lower.endsWith(".gif") || lower.endsWith(".svg") || lower.endsWith(".ico") ||
                    lower.endsWith(".woff") || lower.endsWith(".woff2") || lower.endsWith(".ttf") ||
                    lower.contains("google-analytics") || lower.contains("doubleclick.net") ||
                    lower.contains("googlesyndication.com")
        }

        private fun sanitizeHeaders(rawHeaders: Map<String, String>): Map<String, String> {
            val safeHeaders = mutableMapOf<String, String>()
            val allowedHeaders = setOf("referer", "origin", "user-agent", "accept-language", "accept")
            for ((key, value) in rawHeaders) {
                val lowerKey = key.lowercase()
                if (allowedHeaders.contains(lowerKey)) {
                    safeHeaders[key] = value
                }
            }
            if (!safeHeaders.containsKey("Referer") && !safeHeaders.containsKey("referer")) {
                safeHeaders["Referer"] = "https://ibommai.com/"
            }
            if (!safeHeaders.containsKey("Origin") && !safeHeaders.containsKey("origin")) {
                safeHeaders["Origin"] = "https://ibommai.com/"
            }
            return safeHeaders
        }

        private fun isSegmentOrChunk(rawUrl: String): Boolean {
            val cleanUrl = rawUrl.trim()
            val uri = try {
                Uri.parse(cleanUrl)
            } catch (e: Exception) {
                return false
            }
            val path = uri.path?.lowercase() ?: ""
            val fullUrl = cleanUrl.lowercase()

            // Explicit manifest rules
            val isManifest = path.endsWith(".m3u8") || fullUrl.contains(".m3u8")
            if (isManifest) return false

            // Reject known segment / chunk patterns
            return path.endsWith(".ts") ||
                    path.endsWith(".m4s") ||
                    fullUrl.contains("/seg-") ||
                    fullUrl.contains("/segment-") ||
                    fullUrl.contains("/chunk-") ||
                    fullUrl.contains("/fragment-")
        }

        /**
         * Validates, ranks, and saves discovered resources safely.
         */
        fun processDiscoveredUrl(
            rawUrl: String,
            discoveryMethod: String,
            requestHeaders: Map<String, String>
        ) {
            if (this != currentSession || state.get() != SessionState.ACTIVE) return

            // Normalize protocol-relative //cdn... to https://cdn...
            var cleanUrl = rawUrl.trim()
            if (cleanUrl.startsWith("//")) {
                cleanUrl = "https:$cleanUrl"
            }

            val rawUrlLower = cleanUrl.lowercase()
            if (rawUrlLower.startsWith("blob:") ||
                rawUrlLower.startsWith("data:") ||
                rawUrlLower.startsWith("javascript:") ||
                rawUrlLower.startsWith("file:") ||
                rawUrlLower.startsWith("content:")
            ) {
                return
            }

            if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
                return
            }

            val uri = try {
                Uri.parse(cleanUrl)
            } catch (e: Exception) {
                return
            }

            val path = uri.path?.lowercase() ?: ""
            val fullUrl = cleanUrl.lowercase()

            // Reject invalid spam assets / static trackers
            if (isIgnoredAsset(fullUrl)) {
                return
            }

            // Reject segments / chunks
            if (isSegmentOrChunk(cleanUrl)) {
                Log.d(StreamScraperEngine.TAG, "Session [$sessionId] Rejected HLS segment/chunk candidate: ${StreamScraperEngine.redactUrl(cleanUrl)}")
                return
            }

            // Reject HTML embedded pages
            val isLikelyHtmlPage = fullUrl.endsWith(".html") ||
                    fullUrl.endsWith(".htm") ||
                    fullUrl.contains("/embed/") ||
                    fullUrl.contains("/embed?")
            if (isLikelyHtmlPage) {
                return
            }

            // Playable media parameters match checks
            val isHls = path.endsWith(".m3u8") ||
                    fullUrl.contains(".m3u8") ||
                    fullUrl.contains("/hls/") ||
                    fullUrl.contains("master") ||
                    (fullUrl.contains("playlist") && !fullUrl.endsWith(".txt")) ||
                    fullUrl.contains("index") ||
                    fullUrl.contains("chunklist")

            val isDash = path.endsWith(".mpd") || fullUrl.contains(".mpd")
            val isMp4 = path.endsWith(".mp4") || fullUrl.contains(".mp4")
            val isWebm = path.endsWith(".webm") || fullUrl.contains(".webm")
            val isMkv = path.endsWith(".mkv") || fullUrl.contains(".mkv") || fullUrl.contains("highxhd") || fullUrl.contains("new_download")
            val isFromMediaElement = discoveryMethod.contains("MediaElement") ||
                                     discoveryMethod.contains("tag src") ||
                                     discoveryMethod.contains("currentSrc") ||
                                     discoveryMethod.contains("source tag")

            val isLikelyMedia = isHls || isDash || isMp4 || isWebm || isMkv || isFromMediaElement
            if (!isLikelyMedia) {
                return
            }

            // Calculate confidence score and quality hint
            var score = 0
            var formatHint = "Unknown"
            var mimeHint: String? = null
            var qualityHint = "Unknown"

            if (isMkv) {
                formatHint = "MKV Stream"
                mimeHint = "video/x-matroska"
                qualityHint = "1080p HD Stream"
                score += 160
            } else if (isHls) {
                formatHint = "HLS (M3U8)"
                mimeHint = "application/x-mpegURL"
                when {
                    fullUrl.contains("master") || fullUrl.contains("playlist") || fullUrl.contains("index") || fullUrl.contains("chunklist") -> {
                        qualityHint = "Master Multi-Quality HLS (inferred)"
                        score += 120
                    }
                    fullUrl.contains("1080") -> {
                        qualityHint = "1080p (inferred)"
                        score += 100
                    }
                    fullUrl.contains("720") -> {
                        qualityHint = "720p (inferred)"
                        score += 100
                    }
                    else -> {
                        qualityHint = "Adaptive HLS (inferred)"
                        score += 90
                    }
                }
            } else if (isDash) {
                formatHint = "DASH (MPD)"
                mimeHint = "application/dash+xml"
                qualityHint = "Adaptive DASH (inferred)"
                score += 100
            } else if (isMp4) {
                formatHint = "MP4"
                mimeHint = "video/mp4"
                when {
                    fullUrl.contains("1080") -> qualityHint = "1080p (inferred)"
                    fullUrl.contains("720") -> qualityHint = "720p (inferred)"
                    else -> qualityHint = "Direct MP4 (inferred)"
                }
                score += 90
            } else if (isWebm) {
                formatHint = "WEBM"
                mimeHint = "video/webm"
                when {
                    fullUrl.contains("1080") -> qualityHint = "1080p (inferred)"
                    fullUrl.contains("720") -> qualityHint = "720p (inferred)"
                    else -> qualityHint = "WEBM (inferred)"
                }
                score += 90
            } else if (isFromMediaElement) {
                formatHint = "Media Element Source"
                qualityHint = "Media Element Source (inferred)"
                score += 85
            }

            // Boost score if found directly via standard VideoElement tags or network hooks
            if (isFromMediaElement) {
                score += if (discoveryMethod.contains("source tag")) 20 else 30
            } else if (discoveryMethod.contains("Fetch API") || discoveryMethod.contains("XHR API") || discoveryMethod.contains("WebView Intercept")) {
                score += 10
            }

            val dedupeKey = StreamScraperEngine.normalizeUrlForKey(cleanUrl)
            val candidate = candidates.getOrPut(dedupeKey) {
                StreamCandidate(url = cleanUrl)
            }

            // Lock on individual candidate for volatile score / metadata / headers mutation
            synchronized(candidate) {
                candidate.discoveryMethods.add(discoveryMethod)
                // Keep the highest confidence score found
                if (score > candidate.confidenceScore) {
                    candidate.confidenceScore = score
                }
                if (candidate.inferredFormat == "Unknown") {
                    candidate.inferredFormat = formatHint
                }
                if (mimeHint != null && candidate.inferredMimeType == "video/*") {
                    candidate.inferredMimeType = mimeHint
                }
                if (candidate.qualityHint == "Unknown") {
                    candidate.qualityHint = qualityHint
                }
                // Add sanitized headers without overwriting existing ones
                val safeHeaders = sanitizeHeaders(requestHeaders)
                for ((hKey, hValue) in safeHeaders) {
                    candidate.headers.putIfAbsent(hKey, hValue)
                }
            }

            Log.d(StreamScraperEngine.TAG, "Session [$sessionId] Candidate updated: ${StreamScraperEngine.redactUrl(cleanUrl)} | Score: ${candidate.confidenceScore} | Methods: ${candidate.discoveryMethods}")

            // Live emission: emit right away if not yet emitted
            if (state.get() == SessionState.ACTIVE && !candidate.isEmitted && this == currentSession) {
                listener.onStatusUpdate("Discovered media candidate...")

                // If it scored highly or has a known format, show it immediately
                if (candidate.confidenceScore >= 50 || isHls || isMp4 || isDash || isWebm) {
                    emitCandidate(candidate)
                }
            }
        }

        private fun calculatePlayabilityTier(candidate: StreamCandidate): Int {
            val urlLower = candidate.url.lowercase()
            val formatLower = candidate.inferredFormat.lowercase()
            
            return when {
                urlLower.contains(".m3u8") || formatLower.contains("hls") -> 6
                urlLower.contains(".mpd") || formatLower.contains("dash") -> 5
                urlLower.contains(".mp4") || formatLower.contains("mp4") -> 4
                urlLower.contains(".webm") || formatLower.contains("webm") -> 3
                candidate.discoveryMethods.any { it.contains("MediaElement") || it.contains("tag src") || it.contains("currentSrc") } -> 2
                else -> 1
            }
        }

        private fun emitCandidate(candidate: StreamCandidate) {
            val currentState = state.get()
            if (currentState == SessionState.CLEANED_UP || currentState == SessionState.COMPLETED) return
            
            if (isSegmentOrChunk(candidate.url)) {
                Log.w(StreamScraperEngine.TAG, "Session [$sessionId] Refused emission of HLS chunk/segment: ${StreamScraperEngine.redactUrl(candidate.url)}")
                return
            }

            synchronized(candidate) {
                if (candidate.isEmitted) return
                candidate.isEmitted = true
            }

            val extracted = ExtractedStream(
                url = candidate.url,
                quality = candidate.qualityHint,
                format = candidate.inferredFormat,
                mimeType = candidate.inferredMimeType,
                headers = candidate.headers.toMap(),
                subtitles = emptyList(),
                timestamp = candidate.timestamp
            )

            Log.i(StreamScraperEngine.TAG, "Session [$sessionId] Emitting candidate: ${StreamScraperEngine.redactUrl(candidate.url)} | Score: ${candidate.confidenceScore}")

            mainHandler.post {
                if (this == currentSession) {
                    val postState = state.get()
                    if (postState == SessionState.ACTIVE || postState == SessionState.FINALIZING) {
                        listener.onStreamFound(extracted)
                    }
                }
            }
        }

        fun finalizeAndEmitCandidates() {
            if (!state.compareAndSet(SessionState.ACTIVE, SessionState.FINALIZING)) {
                return
            }

            Log.i(StreamScraperEngine.TAG, "Session [$sessionId] Finalizing, ranking candidates...")

            val sortedList = candidates.values
                .filter { it.confidenceScore > 0 && !isSegmentOrChunk(it.url) }
                .sortedWith(
                    compareByDescending<StreamCandidate> { calculatePlayabilityTier(it) }.thenByDescending { it.confidenceScore }
                )

            val notEmitted = sortedList.filter { !it.isEmitted }

            mainHandler.post {
                if (this == currentSession) {
                    if (sortedList.isEmpty() && candidates.values.none { it.isEmitted }) {
                        Log.w(StreamScraperEngine.TAG, "Session [$sessionId] No media candidates discovered.")
                        listener.onError("No media candidates discovered.")
                        completeAndCleanup()
                        return@post
                    }

                    // Emit all ranked candidates that haven't been emitted yet
                    for (candidate in notEmitted) {
                        emitCandidate(candidate)
                    }
                }
                completeAndCleanup()
            }
        }
    }

    /**
     * Begins scraping the embedded host URL for playable media streams.
     *
     * @param context Android context for creating the WebView
     * @param embedUrl The host embed URL
     * @param listener Callbacks for stream discovery, status, and terminal errors
     */
    @Synchronized
    fun startScraping(
        context: Context,
        embedUrl: String,
        listener: ScrapeListener
    ) {
        // Stop any existing session before starting a new one
        stopScraping()

        if (embedUrl.isBlank()) {
            listener.onError("Invalid embed URL")
            return
        }

        Log.i(TAG, "Starting discovery session for URL: ${redactUrl(embedUrl)}")

        val session = ScraperSession(embedUrl, listener)
        currentSession = session
        session.start(context)
    }

    /**
     * Stops the current scraping session and destroys the WebView.
     */
    @Synchronized
    fun stopScraping() {
        val oldSession = currentSession
        if (oldSession != null) {
            Log.i(TAG, "Stopping active discovery session [${oldSession.sessionId}]")
            oldSession.cancelSession()
        }
        currentSession = null
    }

    /**
     * Gets the WebView from the currently active session (if any).
     */
    fun getActiveWebView(): WebView? {
        return currentSession?.webView
    }

    private fun redactUrl(url: String): String {
        var redacted = url
        try {
            val uri = Uri.parse(url)
            val query = uri.query
            if (!query.isNullOrBlank()) {
                redacted = redacted.replace(query, "[REDACTED_QUERY]")
            }
        } catch (e: Exception) {
            redacted = "[UNPARSEABLE_URL]"
        }
        return redacted
    }

    /**
     * Normalizes a URL for deduplication map / set keys.
     * - Lowercases scheme and host
     * - Normalizes trailing slashes
     * - Preserves query parameters safely
     */
    private fun normalizeUrlForKey(rawUrl: String): String {
        val cleanUrl = rawUrl.trim()
        val normalizedForAuthority = if (cleanUrl.startsWith("//")) {
            "https:$cleanUrl"
        } else {
            cleanUrl
        }
        return try {
            val uri = Uri.parse(normalizedForAuthority)
            val scheme = (uri.scheme ?: "https").lowercase()
            val host = (uri.host ?: "").lowercase()
            val portVal = uri.port
            val portStr = if (portVal != -1) ":$portVal" else ""
            val path = (uri.path ?: "").removeSuffix("/")
            val query = if (!uri.query.isNullOrBlank()) "?${uri.query}" else ""
            "$scheme://$host$portStr$path$query"
        } catch (e: Exception) {
            normalizedForAuthority.removeSuffix("/")
        }
    }

    private const val TAG = "StreamScraperEngine"
}
