/*
 * Looks up subtitle tracks for a TMDB id, adding season and episode for TV, by querying a fixed
 * list of endpoints and merging what they return. getSubtitles runs on the IO dispatcher and calls
 * every endpoint in turn through one lazily built shared client. Each response body goes to
 * parseWyzieSubtitles, which turns JSON into SubtitleTrackData and uses getLanguageDisplayName
 * when an entry has no label. A track is kept only if its URL is not already collected, so earlier
 * endpoints win duplicates. Network and parse errors are swallowed, so the result may be empty.
 */
package com.evrafen.data.subtitle

import com.evrafen.AppSettings
import com.evrafen.data.api.TmdbApiClient
import com.evrafen.ui.viewmodel.SubtitleTrackData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Fetches subtitle tracks from several subtitle APIs and merges the results.
 */
object WyzieSubtitleApi {

    /**
     * Built on first use, then reused by every call. It derives from TmdbApiClient's
     * DNS-over-HTTPS client, and if building that throws it falls back to a plain client with the
     * same 8-second connect and read timeouts.
     */
    private val httpClient by lazy {
        try {
            TmdbApiClient.createDohOkHttpClient().newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
        } catch (e: Exception) {
            OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * Endpoints are called one after another with blocking execute, and the loop does not stop
     * after a success, so the slowest case is all five endpoints timing out.
     */
    suspend fun getSubtitles(
        tmdbId: Long,
        isTv: Boolean,
        season: Int,
        episode: Int
    ): List<SubtitleTrackData> = withContext(Dispatchers.IO) {
        val key = "YOUR_WYZIE_API_KEY"
        
        // Subtitle endpoints, tried in order
        val urlsToTry = if (isTv) {
            listOf(
                "${AppSettings.wyzieSubtitleUrl}/search?id=$tmdbId&season=$season&episode=$episode",
                "https://sub.wyzie.io/search?id=$tmdbId&season=$season&episode=$episode&key=$key",
                "https://api.vidsrc.icu/subtitles/$tmdbId?s=$season&e=$episode",
                "https://vidsrc.cc/v2/subtitles/$tmdbId?s=$season&e=$episode",
                "https://embed.su/api/subtitles/$tmdbId?s=$season&e=$episode"
            )
        } else {
            listOf(
                "${AppSettings.wyzieSubtitleUrl}/search?id=$tmdbId",
                "https://sub.wyzie.io/search?id=$tmdbId&key=$key",
                "https://api.vidsrc.icu/subtitles/$tmdbId",
                "https://vidsrc.cc/v2/subtitles/$tmdbId",
                "https://embed.su/api/subtitles/$tmdbId"
            )
        }

        // Ordered list; a track from an earlier endpoint is kept over a later one with the same
        // URL.
        val allSubtitles = mutableListOf<SubtitleTrackData>()

        for (subUrl in urlsToTry) {
            try {
                val request = Request.Builder()
                    .url(subUrl)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Referer", "https://sub.wyzie.ru/")
                    .header("Origin", "https://sub.wyzie.ru")
                    .build()

                // The use block closes the response. Non-2xx replies and blank bodies add nothing.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: ""
                        if (body.isNotBlank()) {
                            val parsed = parseWyzieSubtitles(body)
                            parsed.forEach { sub ->
                                if (allSubtitles.none { it.url == sub.url }) {
                                    allSubtitles.add(sub)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Try the next endpoint
            }
        }

        allSubtitles
    }

    private fun parseWyzieSubtitles(body: String): List<SubtitleTrackData> {
        val results = mutableListOf<SubtitleTrackData>()
        try {
            val trimmed = body.trim()
            val jsonArray = if (trimmed.startsWith("[")) {
                JSONArray(body)
            } else {
                val root = JSONObject(body)
                // Takes the first array found among these keys, in this order; if none exists, the
                // result is empty.
                root.optJSONArray("subtitles") 
                    ?: root.optJSONArray("tracks") 
                    ?: root.optJSONArray("data") 
                    ?: root.optJSONArray("subs")
            } ?: return results

            for (i in 0 until jsonArray.length()) {
                // Entries that are not JSON objects are skipped.
                val obj = jsonArray.optJSONObject(i) ?: continue
                
                // Parse url candidates
                var url = obj.optString("url")
                // optString yields an empty string for a missing key, so each fallback key is
                // tried only while url is still blank.
                if (url.isBlank()) url = obj.optString("file")
                if (url.isBlank()) url = obj.optString("link")
                if (url.isBlank()) url = obj.optString("src")
                
                // Convert protocolless or relative
                if (url.startsWith("//")) {
                    url = "https:$url"
                } else if (url.startsWith("/")) {
                    url = "${AppSettings.wyzieSubtitleUrl}$url"
                }

                // Parse label
                var label = obj.optString("display")
                if (label.isBlank()) label = obj.optString("label")
                if (label.isBlank()) label = obj.optString("name")
                if (label.isBlank()) label = obj.optString("LanguageName")
                
                // Parse language code
                var lang = obj.optString("lang")
                if (lang.isBlank()) lang = obj.optString("language")
                if (lang.isBlank()) lang = obj.optString("ISO639")
                // Entries with no language key are treated as English.
                if (lang.isBlank()) lang = "en"
                
                // Parse default flag
                val isDefault = obj.optBoolean("default", false)

                // Only absolute http or https URLs survive, so a bare relative path such as
                // "a.srt" is dropped.
                if (url.isNotBlank() && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // Standardize language code and format labels
                    val cleanLang = lang.lowercase().take(2)
                    val cleanLabel = if (label.isNotBlank()) label else getLanguageDisplayName(cleanLang)
                    results.add(
                        SubtitleTrackData(
                            url = url.trim(),
                            label = cleanLabel,
                            language = cleanLang,
                            isDefault = isDefault
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // fallback: ignore parsing errors
        }
        // An exception stops parsing at that entry, but tracks added before it are still returned.
        return results
    }

    private fun getLanguageDisplayName(langCode: String): String {
        return try {
            // For example, "en" gives the language name in the device's default locale, such as
            // "English". If Java knows no name for the code, the display name is blank and the
            // code is returned in upper case.
            val locale = Locale.forLanguageTag(langCode)
            val display = locale.displayLanguage
            if (display.isBlank()) langCode.uppercase() else display
        } catch (e: Exception) {
            langCode.uppercase()
        }
    }
}
