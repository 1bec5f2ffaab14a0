/*
 * Rewrites an edge-function embed URL into the address it points to, then starts the stream
 * scraper on that address and routes scraper callbacks into the view model's UI state. The
 * blocking HTTP call runs on whatever dispatcher the caller uses. Only the state update and the
 * scraper start move to the main thread. Any network or parsing failure is logged, and the
 * original URL is used unchanged.
 */
package com.evrafen.ui.viewmodel

import android.app.Application
import android.util.Log

import com.evrafen.data.auth.SupabaseAuthRepository
import com.evrafen.data.scraper.StreamScraperEngine

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Pre-resolves an edge-function embed URL (following its redirect or reading the
 * "url" field of its JSON reply), then starts the stream scraper on the resulting URL.
 */
suspend fun WatchViewModel.resolveEmbedUrl(embedUrl: String) {
    var resolvedUrl = embedUrl
    // Only URLs containing the edge-function path are pre-resolved; every other URL goes straight
    // to the scraper.
    if (embedUrl.contains("/functions/v1/", ignoreCase = true)) {
        try {
            val anonKey = SupabaseAuthRepository.getInstance(getApplication<Application>()).getSupabaseAnonKey()
            // Redirects are disabled so that a 3xx reply's Location header can be read here
            // instead of being followed.
            val client = OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            
            // The anon key is added as a query parameter unless one is present, so .../fn?id=5
            // becomes .../fn?id=5&apikey=KEY and .../fn becomes .../fn?apikey=KEY.
            val finalReqUrl = if (embedUrl.contains("apikey=", ignoreCase = true)) embedUrl else (if (embedUrl.contains("?")) "$embedUrl&apikey=$anonKey" else "$embedUrl?apikey=$anonKey")
            val reqBuilder = Request.Builder()
                .url(finalReqUrl)
                .header("apikey", anonKey)
                .header("Authorization", "Bearer $anonKey")
                .get()
                
            val response = client.newCall(reqBuilder.build()).execute()
            if (response.code in 300..399) {
                val loc = response.header("Location")
                if (!loc.isNullOrBlank()) {
                    resolvedUrl = loc
                }
            } else if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                // A body that mentions "url" but is not a JSON object makes JSONObject throw,
                // which lands in the catch below.
                if (body.contains("\"url\"", ignoreCase = true)) {
                    val json = JSONObject(body)
                    val u = json.optString("url")
                    if (u.isNotBlank()) {
                        resolvedUrl = u
                    }
                }
            }
            response.close()
        } catch (e: Exception) {
            Log.w("WatchViewModel", "Edge function pre-resolution warning: ${e.message}")
        }
    }

    withContext(Dispatchers.Main) {
        _uiState.value = _uiState.value.copy(currentEmbedUrl = resolvedUrl)
        StreamScraperEngine.startScraping(
            getApplication<Application>(),
            resolvedUrl,
            object : StreamScraperEngine.ScrapeListener {
                override fun onStreamFound(stream: ExtractedStream) {
                    onStreamDetected(stream.url, stream.headers, stream.subtitles)
                }

                override fun onStatusUpdate(status: String) {
                    // Status text only changes while extraction runs and no native stream is
                    // active, so late callbacks cannot overwrite a found stream's state.
                    if (_uiState.value.isExtracting && _uiState.value.activeNativeStream == null) {
                        _uiState.value = _uiState.value.copy(extractionStatus = status)
                    }
                }

                // Scraper errors are not shown; the status falls back to a generic message.
                override fun onError(error: String) {
                    if (_uiState.value.isExtracting && _uiState.value.activeNativeStream == null) {
                        _uiState.value = _uiState.value.copy(extractionStatus = "Connecting to player...")
                    }
                }
            }
        )
    }
}
