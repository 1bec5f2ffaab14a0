package com.evrafen.stubs

import com.evrafen.AppSettings

/**
 * Starts the stand-ins for the outside servers (TMDB, Supabase, the embed and media host) once per JVM
 * and points the app's settings at them. Tests and the launcher call [startAll].
 */
object StandIns {
    lateinit var tmdb: TmdbStandIn
        private set
    lateinit var media: MediaHostStandIn
        private set
    lateinit var supabase: SupabaseStandIn
        private set

    @Synchronized
    fun startAll(): StandIns {
        if (!::tmdb.isInitialized) {
            tmdb = TmdbStandIn.start()
            media = MediaHostStandIn.start()
            supabase = SupabaseStandIn.start(media.baseUrl)
        }
        AppSettings.tmdbBaseUrl = tmdb.baseUrl
        AppSettings.tmdbApiKey = tmdb.apiKey
        AppSettings.supabaseUrl = supabase.url
        AppSettings.supabaseAnonKey = supabase.anonKey
        AppSettings.wyzieSubtitleUrl = media.baseUrl
        return this
    }
}
