/*
 * Holds the watch screen's state for one title in a single MutableStateFlow and drives how a
 * playable stream is found, played, switched, downloaded and remembered. On creation it loads
 * saved progress, fetches the server list and watches subscription updates; with an existing saved
 * file it plays that file, otherwise it resolves the first active server's URL template and
 * scrapes it. Scraping, a subtitle lookup and a 16-second failover timer run side by side, and
 * onStreamDetected filters each sniffed URL, lists it and stops the timer. Timeouts and player
 * errors step through other streams and servers. Every update copies the current state and assigns
 * it back.
 */
package com.evrafen.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evrafen.data.auth.SupabaseAuthRepository
import com.evrafen.data.download.DownloadHelper
import com.evrafen.data.repository.MediaRepository
import com.evrafen.data.scraper.StreamScraperEngine
import com.evrafen.data.subscription.SupabaseSubscriptionRepository
import com.evrafen.data.subtitle.WyzieSubtitleApi
import java.io.File
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * autoDownload opens the download sheet and downloads the first stream found; localFilePath and
 * localSubtitlePath let an existing file play without scraping.
 */
class WatchViewModel(
    application: Application,
    private val tmdbId: Long,
    private val mediaType: String,
    private val title: String,
    private val posterPath: String?,
    private val backdropPath: String?,
    private val voteAverage: Double,
    private val releaseDate: String,
    private val overview: String,
    private val season: Int,
    private val episode: Int,
    private val trailerKey: String?,
    private val autoDownload: Boolean = false,
    private val localFilePath: String? = null,
    private val localSubtitlePath: String? = null
) : AndroidViewModel(application) {

    private val repository = MediaRepository(application)
    /**
     * Shared instance that supplies the server list, the user status flow and the latest
     * subscription, whose masterRedirect is copied into the state.
     */
    private val subRepo = SupabaseSubscriptionRepository.getInstance(application)

    /**
     * Set while an automatic download waits for its first stream; onStreamDetected and the polling
     * loop in startAutoDownload clear it before starting a download, and the loop stops once it is
     * cleared.
     */
    private var isPendingAutoDownload = autoDownload
    /**
     * Subtitles gathered for the current scrape, unique by URL ignoring case; startScraper empties
     * it and each newly detected stream takes a copy. Check-then-add steps lock on the list
     * itself.
     */
    private val accumulatedSubtitles = Collections.synchronizedList(mutableListOf<SubtitleTrackData>())
    /**
     * Timer started by each startScraper call; cancelled when a new scrape starts or a stream is
     * accepted.
     */
    private var failoverTimeoutJob: Job? = null
    /**
     * Automatic server switches since the last manual choice or success; compared with
     * availableSources.size - 1, so one round moves through the other servers before giving up.
     */
    private var failoverAttempts = 0
    private var savedProgressJob: Job? = null
    /**
     * Cancelled when a new scrape starts, so an older lookup does not add tracks after the list
     * has been emptied.
     */
    private var subtitleJob: Job? = null

    /** The saved file to play, if one was given and still exists; without it the title is scraped. */
    private val savedFilePath = localFilePath?.takeIf { it.isNotBlank() && File(it).exists() }

    /** Placeholder shown while dynamic servers are loading from Supabase */
    private val placeholderSource = PlayerSource(
        id = "loading",
        name = "Fetching Dynamic Servers...",
        description = "Connecting to Supabase streaming servers"
    )

    /**
     * isExtracting starts true unless a local path was given; the status text is the auto-download
     * message, none for a local file, or the server-fetch message, in that order of precedence.
     */
    internal val _uiState = MutableStateFlow(
        WatchUiState(
            tmdbId = tmdbId,
            mediaType = mediaType,
            title = title,
            posterPath = posterPath,
            backdropPath = backdropPath,
            voteAverage = voteAverage,
            releaseDate = releaseDate,
            overview = overview,
            seasonNumber = season,
            episodeNumber = episode,
            trailerKey = trailerKey,
            availableSources = emptyList(),
            currentEmbedUrl = "",
            selectedSource = placeholderSource,
            isOffline = false,
            isExtracting = localFilePath.isNullOrBlank(),
            extractionStatus = if (autoDownload) "Auto-detecting high quality stream..." else if (!localFilePath.isNullOrBlank()) null else "⚡ Fetching dynamic servers...",
            isServersLoading = true,
            isDownloadSheetOpen = autoDownload
        )
    )
    /**
     * Read-only view for the UI; _uiState is internal, so other code in the module can write it
     * too.
     */
    val uiState: StateFlow<WatchUiState> = _uiState.asStateFlow()

    /**
     * loadSavedProgress must come first so savedProgressJob is set before any recordWatchProgress
     * call joins it; each launch here runs on viewModelScope's main dispatcher until its first
     * suspension.
     */
    init {
        loadSavedProgress()
        loadDynamicServersFromDatabase()

        // Observe subscription status and master_redirect updates
        viewModelScope.launch {
            subRepo.userStatus.collect(SubscriptionStatusCollector(this@WatchViewModel))
        }
        viewModelScope.launch {
            // Only non-null subscriptions whose masterRedirect differs from the stored one rebuild
            // the sources, so repeated emissions of the same value change nothing.
            subRepo.latestSubscription.collect { status ->
                if (status != null) {
                    val masterDirect = status.masterRedirect
                    if (masterDirect != _uiState.value.masterRedirectUrl) {
                        // Update sources list by stamping master link on MasterRedirect proxy sources
                        val updatedSources = _uiState.value.availableSources.map { source ->
                            if (source.id == "MasterRedirect" || source.name.contains("MasterRedirect", ignoreCase = true)) {
                                // Sources whose id is MasterRedirect, or whose name contains it in
                                // any case, are marked not proxied; the link itself lives in
                                // masterRedirectUrl.
                                source.copy(isProxy = false)
                            } else {
                                source
                            }
                        }
                        // The selection is looked up again by id so it carries the changed flag;
                        // if it is not in the list, such as the loading entry, it stays as it is.
                        _uiState.value = _uiState.value.copy(
                            masterRedirectUrl = masterDirect,
                            availableSources = updatedSources,
                            selectedSource = updatedSources.firstOrNull { it.id == _uiState.value.selectedSource.id } ?: _uiState.value.selectedSource
                        )
                    }
                }
            }
        }

        // With a saved file nothing is scraped: the file becomes both the active stream and the
        // only detected stream, and all loading flags are cleared.
        if (savedFilePath != null) {
            val subs = if (!localSubtitlePath.isNullOrBlank()) {
                listOf(SubtitleTrackData(url = localSubtitlePath, label = "Offline Subtitles", language = "en", isDefault = true))
            } else emptyList()

            // Format and MIME type follow the extension only: a path ending in .ts gives TS and
            // video/mp2t, any other path MP4 and video/mp4.
            val localStream = ExtractedStream(
                url = savedFilePath,
                quality = "Saved Offline Video",
                format = if (savedFilePath.endsWith(".ts")) "TS" else "MP4",
                mimeType = if (savedFilePath.endsWith(".ts")) "video/mp2t" else "video/mp4",
                subtitles = subs
            )

            _uiState.value = _uiState.value.copy(
                activeNativeStream = localStream,
                detectedStreams = listOf(localStream),
                isExtracting = false,
                extractionStatus = null,
                isLoading = false,
                isServersLoading = false
            )
            recordWatchProgress()
        } else {
            recordWatchProgress()
            // With the fetch still suspended, currentEmbedUrl is empty here and startScraper
            // returns at once; the real scrape starts when loadDynamicServersFromDatabase has a
            // URL.
            startScraper()

            if (autoDownload) {
                // isPendingAutoDownload is already true from the constructor, so onStreamDetected
                // can also start this download.
                startAutoDownload(application.applicationContext)
            }
        }
    }

    /** Loads dynamic servers from Supabase, keeps the active ones and sorts them by priority */
    private fun loadDynamicServersFromDatabase() {
        // An exception, an empty list or no active server all end the same way: loading cleared
        // and an error status, with the loading entry still selected and no embed URL, so nothing
        // is scraped.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isServersLoading = true
            )

            try {
                val dtos = subRepo.getStreamingServers()
                if (dtos.isNotEmpty()) {
                    // Keep active servers, ordered by priority
                    val activeDtos = dtos.filter { it.isActive }.sortedBy { it.priority }
                    if (activeDtos.isNotEmpty()) {
                        // Each server keeps its id, name and URL templates; the description falls
                        // back to Dynamic Stream Server, and quality, size, speed and features are
                        // the same fixed values for every server.
                        val mappedSources = activeDtos.map { dto ->
                            PlayerSource(
                                id = dto.id,
                                name = dto.name,
                                description = dto.description ?: "Dynamic Stream Server",
                                movieUrlTemplate = dto.movieUrlTemplate,
                                tvUrlTemplate = dto.tvUrlTemplate,
                                quality = "1080p Ultra HD",
                                sizeMB = 12,
                                speedStatus = "ULTRA FAST",
                                features = listOf("Direct Stream", "Multi-Sub")
                            )
                        }

                        // Lowest priority value wins: active servers with priorities 3, 1 and 2
                        // are ordered 1, 2, 3 and the one with 1 is selected. sortedBy is stable,
                        // so ties keep the fetch order.
                        val selected = mappedSources.first()

                        // Resolve the URL template, including the anon key, inside computeUrlForSource
                        val newEmbedUrl = computeUrlForSource(selected)

                        // isExtracting is left alone here; startScraper below sets it along with
                        // the status text.
                        _uiState.value = _uiState.value.copy(
                            availableSources = mappedSources,
                            selectedSource = selected,
                            currentEmbedUrl = newEmbedUrl,
                            isServersLoading = false
                        )

                        // Trigger native scraper if offline file is missing
                        // (savedFilePath, not the state: a fetch that ends before withContext
                        // suspends comes back inside init, before init puts the saved file there)
                        if (savedFilePath == null) {
                            startScraper()
                        }
                        // Returning skips the failure state written after the try block.
                        return@launch
                    }
                }
            } catch (e: Exception) {
                Log.w("WatchViewModel", "Dynamic servers load exception: ${e.message}")
            }

            // If database fetch fails or returns no active servers, fall back to missing servers error
            _uiState.value = _uiState.value.copy(
                isServersLoading = false,
                extractionStatus = "Unable to fetch dynamic servers from Supabase"
            )
        }
    }

    /** Resolves dynamic placeholder patterns in template URLs */
    private fun computeUrlForSource(
        source: PlayerSource,
        overrideSeason: Int? = null,
        overrideEpisode: Int? = null
    ): String {
        // TV titles prefer the TV template and fall back to the movie one; other types do the
        // reverse. A blank template counts as absent, and with neither the result is empty, which
        // startScraper treats as nothing to scrape.
        val isTv = mediaType.equals("tv", ignoreCase = true)
        val template = if (isTv) {
            source.tvUrlTemplate?.takeIf { it.isNotBlank() } ?: source.movieUrlTemplate
        } else {
            source.movieUrlTemplate?.takeIf { it.isNotBlank() } ?: source.tvUrlTemplate
        }

        if (template.isNullOrBlank()) return ""

        // Overrides win; otherwise the state's values are used, which may come from saved progress
        // rather than the constructor.
        val s = overrideSeason ?: runCatching { _uiState.value.seasonNumber }.getOrDefault(season)
        val e = overrideEpisode ?: runCatching { _uiState.value.episodeNumber }.getOrDefault(episode)

        var resolved: String = template
        
        // 1. Replace TMDB ID placeholders (case-insensitive)
        val tmdbPlaceholders = listOf(
            "{tmdb_id}", "{tmdbid}", "{id}", "{tmdb}",
            "[tmdb_id]", "[tmdbid]", "[id]", "[tmdb]",
            "\$tmdb_id", "\$id"
        )
        for (ph in tmdbPlaceholders) {
            // Matching ignores case. Example: tmdbId 1399, season 2, episode 5 turn the path
            // /tv/{tmdb_id}/{season}/{e} into /tv/1399/2/5.
            resolved = resolved.replace(ph, tmdbId.toString(), ignoreCase = true)
        }

        // 2. Replace Season number placeholders
        val seasonPlaceholders = listOf(
            "{season}", "{season_number}", "{s}",
            "[season]", "[s]", "\$season"
        )
        val sStr = s.toString()
        for (ph in seasonPlaceholders) {
            resolved = resolved.replace(ph, sStr, ignoreCase = true)
        }

        // 3. Replace Episode number placeholders
        val episodePlaceholders = listOf(
            "{episode}", "{episode_number}", "{e}",
            "[episode]", "[e]", "\$episode"
        )
        val eStr = e.toString()
        for (ph in episodePlaceholders) {
            resolved = resolved.replace(ph, eStr, ignoreCase = true)
        }

        // 4. Substitute the Supabase anon key for {apikey} and {anon_key}
        val anonKey = runCatching { SupabaseAuthRepository.getInstance(getApplication<Application>()).getSupabaseAnonKey() }.getOrDefault("")
        resolved = resolved.replace("{apikey}", anonKey, ignoreCase = true)
                           .replace("{anon_key}", anonKey, ignoreCase = true)

        return resolved.trim()
    }

    /**
     * The counter reset starts a new failover round, and the cleared streams let the timeout and
     * onStreamDetected treat this source as fresh. cycleToNextServer also lands here, and its
     * callers restore the counter afterwards.
     */
    fun selectSource(source: PlayerSource) {
        failoverAttempts = 0 // Reset failover on manual source selection
        val newUrl = computeUrlForSource(source)
        _uiState.value = _uiState.value.copy(
            selectedSource = source,
            currentEmbedUrl = newUrl,
            detectedStreams = emptyList(),
            activeNativeStream = null,
            isExtracting = true,
            isLoading = true,
            extractionStatus = "⚡ Scraping from ${source.name}..."
        )
        startScraper()
        recordWatchProgress()
    }

    /**
     * Season and episode go into the state before the URL is built because computeUrlForSource
     * reads them from there; in the other order the previous episode's URL would be scraped. The
     * seek position is reset so the episode starts at zero.
     */
    fun changeEpisode(newSeason: Int, newEpisode: Int) {
        failoverAttempts = 0
        _uiState.value = _uiState.value.copy(
            seasonNumber = newSeason,
            episodeNumber = newEpisode,
            initialSeekPositionMs = 0L,
            detectedStreams = emptyList(),
            activeNativeStream = null,
            isExtracting = true,
            extractionStatus = "⚡ Scraping Episode $newEpisode..."
        )
        val newUrl = computeUrlForSource(_uiState.value.selectedSource)
        _uiState.value = _uiState.value.copy(
            currentEmbedUrl = newUrl,
            isLoading = true
        )
        startScraper()
        // The seed record for the new episode uses saved time only if the stored record is for
        // this same season and episode.
        recordWatchProgress()
    }

    /**
     * Starts a subtitle lookup, the scrape and the 16-second timer, all for the URL read here. A
     * blank URL, as before the server list loads, returns before anything is cancelled or started.
     */
    fun startScraper() {
        val embedUrl = _uiState.value.currentEmbedUrl
        if (embedUrl.isBlank()) return

        // Cancel any pending failover timeout
        failoverTimeoutJob?.cancel()
        
        // Drop subtitles collected for the previous stream
        accumulatedSubtitles.clear()

        _uiState.value = _uiState.value.copy(
            isExtracting = true,
            extractionStatus = "⚡ Connecting to direct HD stream..."
        )

        // Fetch Wyzie subtitles in parallel, dropping the previous stream's request
        subtitleJob?.cancel()
        subtitleJob = viewModelScope.launch {
            try {
                // Season and episode are read when the lookup starts; each track goes through
                // onSubtitleDetected. Any failure, cancellation included, is swallowed.
                val fallbackSubs = WyzieSubtitleApi.getSubtitles(
                    tmdbId = tmdbId,
                    isTv = mediaType.equals("tv", ignoreCase = true),
                    season = _uiState.value.seasonNumber,
                    episode = _uiState.value.episodeNumber
                )
                for (sub in fallbackSubs) {
                    onSubtitleDetected(sub)
                }
            } catch (e: Exception) {
                // Ignore failures
            }
        }

        viewModelScope.launch(Dispatchers.IO) {
            // The captured URL is passed, so a later currentEmbedUrl does not change this run; no
            // handle is kept, so the next startScraper does not cancel it.
            resolveEmbedUrl(embedUrl)
        }

        failoverTimeoutJob = viewModelScope.launch {
            // Acts only when there is neither an active nor any detected stream.
            delay(16000)
            // If no active stream is found after 16 seconds, check if we have other sources
            if (_uiState.value.activeNativeStream == null && _uiState.value.detectedStreams.isEmpty()) {
                // If there are more sources available, attempt failover one by one
                if (failoverAttempts < _uiState.value.availableSources.size - 1) {
                    // With 3 sources the limit is 2: the count goes 0, 1, 2, then the third
                    // timeout shows the retry message. startScraper inside cancels this very job,
                    // but no suspension follows, so the count is stored before the coroutine ends.
                    val attempts = failoverAttempts + 1
                    cycleToNextServer()
                    // selectSource() resets the counter; keep the automatic failover count
                    failoverAttempts = attempts
                } else {
                    // Every server in this round has timed out; the spinner stops and the user is
                    // asked to retry or choose.
                    _uiState.value = _uiState.value.copy(
                        isExtracting = false,
                        extractionStatus = "Stream extraction delayed. Tap 'Retry Stream' or select server below."
                    )
                }
            }
        }
    }

    /**
     * Wraps after the last source: with 3 sources, index 2 goes to 0. A selection missing from the
     * list gives -1, so the first source is chosen.
     */
    fun cycleToNextServer() {
        val sources = _uiState.value.availableSources
        if (sources.isEmpty()) return
        val currentIndex = sources.indexOfFirst { it.id == _uiState.value.selectedSource.id }
        val nextIndex = (currentIndex + 1) % sources.size
        selectSource(sources[nextIndex])
    }

    /**
     * Only the playing stream changes; the detected list stays as it is.
     */
    fun selectStreamForPlayback(stream: ExtractedStream) {
        _uiState.value = _uiState.value.copy(
            activeNativeStream = stream,
            isStreamPickerOpen = false
        )
    }

    fun toggleStreamPicker(isOpen: Boolean) {
        _uiState.value = _uiState.value.copy(
            isStreamPickerOpen = isOpen
        )
    }

    /**
     * Unlike selectSource, the embed URL is kept, so the same server is scraped again from an
     * empty stream list.
     */
    fun rescrapeCurrentSource(context: Context) {
        failoverAttempts = 0 // Reset failover on manual re-scrape
        _uiState.value = _uiState.value.copy(
            isExtracting = true,
            activeNativeStream = null,
            detectedStreams = emptyList(),
            extractionStatus = "⚡ Re-scraping streams..."
        )
        startScraper()
    }

    fun toggleFullscreen() {
        _uiState.value = _uiState.value.copy(
            isFullscreen = !_uiState.value.isFullscreen
        )
    }

    fun toggleDownloadSheet(isOpen: Boolean) {
        _uiState.value = _uiState.value.copy(
            isDownloadSheetOpen = isOpen
        )
    }

    /**
     * A track is stored once per URL ignoring case, then added to the active stream if that stream
     * lacks it. Tracks that arrive before any stream is active are only stored; onStreamDetected
     * attaches them later.
     */
    fun onSubtitleDetected(subtitle: SubtitleTrackData) {
        synchronized(accumulatedSubtitles) {
            if (!accumulatedSubtitles.any { it.url.equals(subtitle.url, ignoreCase = true) }) {
                accumulatedSubtitles.add(subtitle)
            }
        }
        
        // Update active stream object's subtitles in real-time if it's already detected
        val currentActive = _uiState.value.activeNativeStream
        if (currentActive != null) {
            val isDuplicate = currentActive.subtitles.any { it.url.equals(subtitle.url, ignoreCase = true) }
            if (!isDuplicate) {
                // The active stream is replaced by a copy, and the entry in detectedStreams with
                // the same exact URL is swapped for it, so the picker shows the same tracks.
                val updatedSubs = (currentActive.subtitles + subtitle).distinctBy { it.url }
                val updatedActive = currentActive.copy(subtitles = updatedSubs)
                
                // Update detectedStreams list
                val updatedList = _uiState.value.detectedStreams.map {
                    if (it.url == updatedActive.url) updatedActive else it
                }
                
                _uiState.value = _uiState.value.copy(
                    activeNativeStream = updatedActive,
                    detectedStreams = updatedList
                )
            }
        }
    }

    /**
     * Rejects a URL at the first failing stage: not http or https, no host, a page or embed, a
     * plain web asset, no video marker, or already listed. A survivor gets a format, MIME type,
     * label, headers and subtitles, goes to the front of the list and becomes active only if
     * nothing is active yet. It then stops the timer and the scraper and starts a pending
     * automatic download.
     */
    fun onStreamDetected(
        url: String,
        headers: Map<String, String> = emptyMap(),
        initialSubtitles: List<SubtitleTrackData> = emptyList()
    ) {
        if (url.isBlank()) return
        val trimmedUrl = url.trim()
        if (!trimmedUrl.startsWith("http://", ignoreCase = true) && !trimmedUrl.startsWith("https://", ignoreCase = true)) {
            return
        }

        // ── 1. Parse and validate the URI format and host structure ─────────────────
        val uri = try {
            Uri.parse(trimmedUrl)
        } catch (e: Exception) {
            return
        }
        if (uri.host.isNullOrBlank()) return

        val urlLower = trimmedUrl.lowercase()

        // ── 2. Skip any HTML documents, embed webpages, or browser frames ───────────
        val hasMediaExtension = urlLower.contains(".m3u8") || urlLower.contains(".mp4") ||
                urlLower.contains(".webm") || urlLower.contains(".mkv") ||
                urlLower.contains(".m4s") || urlLower.contains("/hls/") ||
                urlLower.contains("chunklist") || urlLower.contains("manifest") ||
                urlLower.contains("master.m3u8") || urlLower.contains("playlist.m3u8") ||
                urlLower.contains("index.m3u8")

        // Media markers win: a URL ending in .html is dropped, but one that also contains .m3u8
        // passes this stage.
        val isHtmlOrEmbed = !hasMediaExtension && (urlLower.endsWith(".html") || urlLower.endsWith(".htm") ||
                urlLower.contains("/embed/v/") || urlLower.contains("/embed/movie/") || 
                urlLower.contains("/embed/tv/"))
        if (isHtmlOrEmbed) return

        // ── 3. Filter out loose assets, scripts, stylesheets, and API calls ─────────
        val isRegularAsset = !hasMediaExtension && (urlLower.endsWith(".json") || urlLower.contains(".json?") ||
                urlLower.endsWith(".js") || urlLower.contains(".js?") ||
                urlLower.endsWith(".css") || urlLower.contains(".css?") ||
                urlLower.endsWith(".png") || urlLower.endsWith(".jpg") ||
                urlLower.endsWith(".jpeg") || urlLower.endsWith(".gif") ||
                urlLower.endsWith(".webp") || urlLower.endsWith(".svg") ||
                urlLower.endsWith(".ico") || urlLower.endsWith(".map") ||
                urlLower.contains("manifest.json"))
        // A URL containing manifest.json is not dropped here, since manifest already counts as a
        // media marker.
        if (isRegularAsset) return

        // ── 4. Structural validation of streaming protocols (HLS, MP4, WebM) ────────
        val isVideo = urlLower.contains(".mp4") || urlLower.contains(".m3u8") ||
                urlLower.contains(".m4s") || urlLower.contains("/hls/") ||
                urlLower.contains("/stream") || urlLower.contains("/video") ||
                urlLower.contains("/play") || urlLower.contains("playlist") ||
                urlLower.contains("manifest") || urlLower.contains("master") ||
                urlLower.contains("chunklist") || urlLower.contains(".webm") ||
                urlLower.contains(".mkv") || (urlLower.contains(".ts") && !urlLower.contains("seg") && !urlLower.contains("chunk"))
                
        // Wider than the media markers: fragments such as /stream, /video, /play or master also
        // pass. A .ts URL passes only without seg or chunk, so seg-1.ts is rejected unless another
        // marker matches.
        if (!isVideo) return

        // ── 5. De-duplicate video stream candidates ─────────────────────────────────
        val currentStreams = _uiState.value.detectedStreams
        // Ignoring case keeps the same URL with different capitals from being listed twice.
        if (currentStreams.any { it.url.equals(trimmedUrl, ignoreCase = true) }) return

        // The vidlink case applies when the selected id is vidlink or the word appears in the URL
        // or any header value; it changes the labels and headers below.
        val isVidLink = _uiState.value.selectedSource.id == "vidlink" || 
                        urlLower.contains("vidlink") ||
                        headers.values.any { it.contains("vidlink", ignoreCase = true) }
        
        // The first match wins, so a URL with both .mp4 and .m3u8 counts as MP4; the MIME type
        // uses the same order.
        val format = when {
            urlLower.contains(".mp4") -> "MP4"
            urlLower.contains(".m3u8") || urlLower.contains("m3u8") || urlLower.contains("/hls/") -> "HLS (M3U8)"
            urlLower.contains(".webm") -> "WEBM"
            else -> "Direct Media"
        }

        val mimeType = when {
            urlLower.contains(".mp4") -> "video/mp4"
            urlLower.contains(".m3u8") || urlLower.contains("m3u8") || urlLower.contains("/hls/") -> "application/x-mpegURL"
            urlLower.contains(".webm") -> "video/webm"
            else -> "video/*"
        }

        // Example: a URL with .m3u8 and master, not in the vidlink case, is labelled Master
        // Multi-Quality HLS Stream even if it also has 1080, since master is tested first.
        val quality = when (format) {
            "MP4" -> when {
                urlLower.contains("1080") -> if (isVidLink) "VidLink Direct 1080p Full HD" else "Direct 1080p Full HD"
                urlLower.contains("720") -> if (isVidLink) "VidLink Direct 720p HD" else "Direct 720p HD"
                urlLower.contains("480") -> if (isVidLink) "VidLink Direct 480p SD" else "Direct 480p SD"
                else -> if (isVidLink) "VidLink Direct MP4 Stream" else "Direct MP4 Stream"
            }
            "HLS (M3U8)" -> when {
                urlLower.contains("master") -> if (isVidLink) "VidLink Master Multi-Quality HLS" else "Master Multi-Quality HLS Stream"
                urlLower.contains("1080") -> if (isVidLink) "VidLink 1080p HD HLS" else "1080p HLS Stream"
                urlLower.contains("720") -> if (isVidLink) "VidLink 720p HD HLS" else "720p HLS Stream"
                else -> if (isVidLink) "VidLink Adaptive HLS Stream" else "Adaptive HLS Video Stream"
            }
            "WEBM" -> if (isVidLink) "VidLink WebM HD Stream" else "WebM HD Stream"
            else -> if (isVidLink) "VidLink Extracted Stream" else "Extracted Video Stream"
        }

        // ── 6. Inject stream headers for direct playback ────────────────────────────
        val enrichedHeaders = headers.toMutableMap()
        val hasReferer = enrichedHeaders.keys.any { it.equals("referer", ignoreCase = true) }
        val hasOrigin = enrichedHeaders.keys.any { it.equals("origin", ignoreCase = true) }
        val currentEmbedUrl = _uiState.value.currentEmbedUrl

        // In the vidlink case both headers are set to fixed values whatever the caller passed;
        // otherwise they come from the embed URL and only fill in missing ones.
        if (isVidLink) {
            enrichedHeaders["Referer"] = "https://vidlink.pro/"
            enrichedHeaders["Origin"] = "https://vidlink.pro"
        } else if (currentEmbedUrl.isNotBlank()) {
            // The origin is the scheme, defaulting to https, then :// and the authority; the
            // Referer is that origin plus a trailing slash, unless the embed URL ends in a slash
            // and is used itself.
            val derivedOrigin = try {
                val embedUri = Uri.parse(currentEmbedUrl)
                "${embedUri.scheme ?: "https"}://${embedUri.authority ?: ""}"
            } catch (e: Exception) {
                currentEmbedUrl
            }
            if (!hasReferer) {
                enrichedHeaders["Referer"] = if (currentEmbedUrl.endsWith("/")) currentEmbedUrl else "$derivedOrigin/"
            }
            if (!hasOrigin) {
                enrichedHeaders["Origin"] = derivedOrigin
            }
        }

        val currentActive = _uiState.value.activeNativeStream
        val existingActiveSubs = currentActive?.subtitles ?: emptyList()
        
        val liveAccumulatedSubs = synchronized(accumulatedSubtitles) { accumulatedSubtitles.toList() }
        // Merges the caller's tracks, the accumulated ones and the active stream's, keeping the
        // first entry for each exact URL in that order.
        val allSubtitles = (initialSubtitles + liveAccumulatedSubs + existingActiveSubs).distinctBy { it.url }

        val newStream = ExtractedStream(
            url = trimmedUrl,
            quality = quality,
            format = format,
            mimeType = mimeType,
            headers = enrichedHeaders,
            subtitles = allSubtitles
        )

        // Newest first, unique by exact URL and capped at 10: with 10 listed, adding one drops the
        // oldest.
        val updatedList = (listOf(newStream) + currentStreams).distinctBy { it.url }.take(10)
        // An already active stream keeps playing; the new one is only offered in the picker.
        val finalActiveStream = currentActive ?: newStream

        _uiState.value = _uiState.value.copy(
            detectedStreams = updatedList,
            activeNativeStream = finalActiveStream,
            isExtracting = false,
            extractionStatus = null
        )

        // ── Auto-start download if triggered ────────────────────────────────────────
        failoverTimeoutJob?.cancel() // Cancel failover because a stream was detected!
        failoverTimeoutJob = null
        failoverAttempts = 0 // Reset failover attempts on successful extraction

        StreamScraperEngine.stopScraping()

        // Cleared before the download starts, so the polling loop in startAutoDownload returns
        // without starting a second one.
        if (isPendingAutoDownload) {
            isPendingAutoDownload = false
            startDownload(getApplication<Application>().applicationContext, newStream)
        }
    }

    fun stopScraping() {
        StreamScraperEngine.stopScraping()
    }

    /**
     * StreamScraperEngine is called as a shared object outside viewModelScope, so cancelling the
     * scope alone does not reach it.
     */
    override fun onCleared() {
        super.onCleared()
        StreamScraperEngine.stopScraping()
    }

    /**
     * Passes the URL, headers, subtitle URLs and current season and episode to DownloadHelper,
     * then closes the sheet once that call returns.
     */
    fun startDownload(context: Context, stream: ExtractedStream) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isExtracting = false, extractionStatus = null)

            val subUrls = stream.subtitles.map { it.url }.toTypedArray()
            DownloadHelper.startDownload(
                context = context,
                tmdbId = tmdbId,
                mediaType = mediaType,
                title = title,
                posterPath = posterPath,
                backdropPath = backdropPath,
                seasonNumber = _uiState.value.seasonNumber,
                episodeNumber = _uiState.value.episodeNumber,
                streamUrl = stream.url,
                mimeType = stream.mimeType,
                qualityLabel = stream.quality,
                headers = stream.headers,
                subtitleUrls = subUrls
            )
            toggleDownloadSheet(false)
        }
    }

    /**
     * The platform DownloadManager path gets no subtitles or poster data, and the sheet closes
     * right after the call.
     */
    fun startSystemDownload(context: Context, stream: ExtractedStream) {
        DownloadHelper.downloadViaAndroidDownloadManager(
            context = context,
            streamUrl = stream.url,
            title = title,
            mediaType = mediaType,
            seasonNumber = _uiState.value.seasonNumber,
            episodeNumber = _uiState.value.episodeNumber,
            headers = stream.headers
        )
        toggleDownloadSheet(false)
    }

    /**
     * If streams are listed, the first, which is the newest, is downloaded at once. Otherwise it
     * polls every 500 ms, 24 times, 12 s in all.
     */
    fun startAutoDownload(context: Context) {
        viewModelScope.launch {
            // Start right away if a stream was already detected
            val currentList = _uiState.value.detectedStreams
            if (currentList.isNotEmpty()) {
                startDownload(context, currentList.first())
                return@launch
            }

            isPendingAutoDownload = true
            _uiState.value = _uiState.value.copy(
                isExtracting = true,
                extractionStatus = "Connecting & sniffing media streams..."
            )
            
            // Wait up to 12 seconds for a stream to be detected
            for (i in 1..24) {
                delay(500)
                // onStreamDetected has already started it
                if (!isPendingAutoDownload) return@launch
                val latest = _uiState.value.detectedStreams
                if (latest.isNotEmpty()) {
                    isPendingAutoDownload = false
                    _uiState.value = _uiState.value.copy(isExtracting = false, extractionStatus = null)
                    startDownload(context, latest.first())
                    return@launch
                }
                
                // Every fourth tick shows the elapsed seconds, i / 2: ticks 4, 8, ..., 24 show 2,
                // 4, ..., 12.
                if (i % 4 == 0) {
                    _uiState.value = _uiState.value.copy(extractionStatus = "Buffering stream from player (${i/2}s)...")
                }
            }
            
            // If still not detected, ask the user to start playback in the player
            _uiState.value = _uiState.value.copy(
                isExtracting = false,
                extractionStatus = "Tap Play in the video player above to begin instant extraction"
            )
            // The flag stays set after this, so a stream detected later still starts the download
            // through onStreamDetected.
            Toast.makeText(context, "Please tap Play on the player above to start extraction", Toast.LENGTH_LONG).show()
        }
    }

    /** Clears the loading overlay and any player error once the player has loaded. */
    fun onPlayerLoaded() {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            errorMessage = null
        )
    }

    /** Handles a playback error by falling back to the next detected stream or server. */
    fun onPlayerError(description: String) {
        Log.w("WatchViewModel", "Player error reported: $description")
        
        val currentActive = _uiState.value.activeNativeStream
        val detected = _uiState.value.detectedStreams
        
        // 1. If we have another detected stream, fall back to it immediately
        if (currentActive != null && detected.size > 1) {
            // The failed stream is dropped, so repeated errors walk the list: A active in [A, B,
            // C] gives B in [B, C], then C in [C]; with one left, the next error moves to another
            // server.
            val remainingStreams = detected.filter { !it.url.equals(currentActive.url, ignoreCase = true) }
            if (remainingStreams.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(
                    activeNativeStream = remainingStreams.first(),
                    detectedStreams = remainingStreams
                )
                return
            }
        }
        
        // 2. Otherwise cycle to next server/provider
        if (failoverAttempts < _uiState.value.availableSources.size - 1) {
            // Uses the same counter as the timeout, so timeouts and player errors share one round
            // of size - 1 switches.
            val attempts = failoverAttempts + 1
            cycleToNextServer()
            // selectSource() resets the counter; keep the automatic failover count
            failoverAttempts = attempts
        } else {
            // Out of servers: the overlay is cleared and the description is shown in errorMessage.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = "Playback issue: $description. Tap 'Retry Stream' or select server below."
            )
        }
    }

    /** Counts one more blocked ad request. */
    fun incrementBlockedAd() {
        _uiState.value = _uiState.value.copy(
            blockedAdCount = _uiState.value.blockedAdCount + 1
        )
    }

    fun updateWatchProgress(currentPosMs: Long, durationMs: Long) {
        // Non-positive values are ignored, so a player that does not yet know its duration writes
        // nothing.
        if (currentPosMs <= 0 || durationMs <= 0) return

        // Not cancelled with the view model: the save on leaving is started just before it is cleared.
        viewModelScope.launch(NonCancellable) {
            // Season, episode and source name are read when the coroutine starts, which on the
            // main dispatcher is immediate.
            repository.saveWatchProgress(
                tmdbId = tmdbId,
                mediaType = mediaType,
                title = title,
                posterPath = posterPath,
                backdropPath = backdropPath,
                voteAverage = voteAverage,
                releaseDate = releaseDate,
                overview = overview,
                watchedDurationMs = currentPosMs,
                totalDurationMs = durationMs,
                selectedSource = _uiState.value.selectedSource.name,
                season = _uiState.value.seasonNumber,
                episode = _uiState.value.episodeNumber
            )
        }
    }

    // ─── Persistent Progress Hooks ──────────────────────────────────────────
    private fun loadSavedProgress() {
        // Saved season and episode are used only for TV opened at S1E1 and only when positive:
        // S1E1 with a saved S3E4 opens S3E4, while S2E1 stays S2E1. A positive resume position is
        // used whichever episode it belongs to. Failures are swallowed.
        savedProgressJob = viewModelScope.launch {
            try {
                val item = repository.getMediaItem(tmdbId)
                if (item != null) {
                    // Determine active season and episode state
                    val loadedSeason = if (mediaType == "tv" && season == 1 && episode == 1 && item.lastWatchedSeason > 0) {
                        item.lastWatchedSeason
                    } else season
                    
                    val loadedEpisode = if (mediaType == "tv" && season == 1 && episode == 1 && item.lastWatchedEpisode > 0) {
                        item.lastWatchedEpisode
                    } else episode

                    // Resume position
                    val resumePos = if (item.watchedDurationMs > 0) item.watchedDurationMs else 0L

                    _uiState.value = _uiState.value.copy(
                        seasonNumber = loadedSeason,
                        episodeNumber = loadedEpisode,
                        initialSeekPositionMs = resumePos
                    )
                }
            } catch (e: Exception) {
                // Ignore failures
            }
        }
    }

    private fun recordWatchProgress() {
        // Writes a seed record for the current episode: the saved watched time and total when the
        // stored record is for this same season and episode, otherwise zero watched time.
        viewModelScope.launch {
            // The saved progress is read first, so the seed does not overwrite it
            savedProgressJob?.join()
            // Seed playback progress with this episode's saved progress, or none if it's a fresh view
            val saved = repository.getMediaItem(tmdbId)?.takeIf {
                it.lastWatchedSeason == _uiState.value.seasonNumber && it.lastWatchedEpisode == _uiState.value.episodeNumber
            }
            val initialWatchedMs = saved?.watchedDurationMs ?: 0L
            // Without a positive stored total this is 120 * 60 * 1000 = 7,200,000 ms;
            // updateWatchProgress later writes the real duration.
            val placeholderDurationMs = saved?.totalDurationMs?.takeIf { it > 0 } ?: (120 * 60 * 1000L) // Placeholder duration until updateWatchProgress reports the real one

            repository.saveWatchProgress(
                tmdbId = tmdbId,
                mediaType = mediaType,
                title = title,
                posterPath = posterPath,
                backdropPath = backdropPath,
                voteAverage = voteAverage,
                releaseDate = releaseDate,
                overview = overview,
                watchedDurationMs = initialWatchedMs,
                totalDurationMs = placeholderDurationMs,
                selectedSource = _uiState.value.selectedSource.name,
                season = _uiState.value.seasonNumber,
                episode = _uiState.value.episodeNumber
            )
        }
    }
}
