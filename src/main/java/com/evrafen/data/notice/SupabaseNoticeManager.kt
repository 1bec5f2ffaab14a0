/*
 * Fetches active notices from a Supabase REST table and hides those the user has dismissed.
 * Dismissals are kept as a string set in private SharedPreferences. getActiveNotices reads that
 * set, then downloads, parses and filters the list. dismissNotice adds an id to the same set, so
 * later fetches drop that notice.
 */
package com.evrafen.data.notice

import android.content.Context
import android.util.Log
import com.evrafen.data.api.TmdbApiClient
import com.evrafen.data.update.SupabaseUpdateManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object SupabaseNoticeManager {
    private const val TAG = "SupabaseNoticeManager"
    private const val PREFS_DISMISSED_NOTICES = "cinestream_dismissed_notices"
    private const val KEY_DISMISSED_IDS = "dismissed_ids"

    /**
     * Runs on the IO dispatcher; any network, HTTP or parsing failure is logged and yields an
     * empty list instead of an exception.
     */
    suspend fun getActiveNotices(context: Context): List<SupabaseNoticeItem> = withContext(Dispatchers.IO) {
        val dismissedIds = getDismissedNoticeIds(context)
        val fetchedList = mutableListOf<SupabaseNoticeItem>()
        
        try {
            val supabaseUrl = SupabaseUpdateManager.getSupabaseUrl(context)
            val supabaseKey = SupabaseUpdateManager.getAnonKey(context)
            
            // A blank URL, or one still holding the placeholder project reference, skips the
            // request entirely.
            if (supabaseUrl.isNotBlank() && !supabaseUrl.contains("your-project-ref")) {
                // PostgREST query for active rows only, newest created_at first; the final filter
                // keeps this order.
                val urlStr = "$supabaseUrl/rest/v1/notices?select=*&is_active=eq.true&order=created_at.desc"
                val request = Request.Builder()
                    .url(urlStr)
                    .addHeader("apikey", supabaseKey)
                    .addHeader("Authorization", "Bearer $supabaseKey")
                    .addHeader("Accept", "application/json")
                    .build()
                    
                val client = TmdbApiClient.createDohOkHttpClient()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // Reading the body as a string also closes it, so only the failure branch
                    // closes the response explicitly.
                    val body = response.body?.string()
                    if (!body.isNullOrBlank()) {
                        val moshi = Moshi.Builder()
                            .add(KotlinJsonAdapterFactory())
                            .build()
                        val type = Types.newParameterizedType(List::class.java, SupabaseNoticeItem::class.java)
                        val adapter: JsonAdapter<List<SupabaseNoticeItem>> = moshi.adapter(type)
                        val parsedList = adapter.fromJson(body)
                        if (!parsedList.isNullOrEmpty()) {
                            fetchedList.addAll(parsedList)
                        }
                    }
                } else {
                    Log.w(TAG, "Notices endpoint returned HTTP ${response.code}")
                    response.close()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching notices from Supabase: ${e.message}")
        }
        
        // Filter out dismissed notices
        fetchedList.filter { !dismissedIds.contains(it.id) }
    }

    fun dismissNotice(context: Context, noticeId: String) {
        val prefs = context.getSharedPreferences(PREFS_DISMISSED_NOTICES, Context.MODE_PRIVATE)
        // Copies the stored set, because the instance getStringSet returns should not be modified;
        // adding an id already present changes nothing.
        val existing = prefs.getStringSet(KEY_DISMISSED_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        existing.add(noticeId)
        prefs.edit().putStringSet(KEY_DISMISSED_IDS, existing).apply()
    }

    /**
     * Nothing in this object removes ids, so this set only grows.
     */
    private fun getDismissedNoticeIds(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_DISMISSED_NOTICES, Context.MODE_PRIVATE)
        return prefs.getStringSet(KEY_DISMISSED_IDS, emptySet()) ?: emptySet()
    }
}
