package com.evrafen

/**
 * The addresses and keys of the outside servers, read at run time from here alone. They default to
 * the build's placeholders; a test or the launcher points them at the stand-ins on this machine.
 */
object AppSettings {
    @Volatile var tmdbBaseUrl: String = "https://api.themoviedb.org/3/"
    @Volatile var tmdbApiKey: String = BuildConfig.TMDB_API_KEY
    @Volatile var supabaseUrl: String = "https://your-project-ref.supabase.co"
    @Volatile var supabaseAnonKey: String = "YOUR_SUPABASE_ANON_KEY"
    @Volatile var wyzieSubtitleUrl: String = "https://sub.wyzie.ru"
}
