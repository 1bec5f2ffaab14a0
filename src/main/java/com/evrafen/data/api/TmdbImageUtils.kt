package com.evrafen.data.api

/**
 * Builds TMDB image URLs from the paths the API returns. A null or blank path gives "", which the
 * callers treat as "no image".
 */
object TmdbImageUtils {
    private const val IMAGE_BASE_URL = "https://image.tmdb.org/t/p/"

    fun getPosterUrl(path: String?, size: String = "w500"): String = buildUrl(path, size)

    fun getBackdropUrl(path: String?, size: String = "w1280"): String = buildUrl(path, size)

    private fun buildUrl(path: String?, size: String): String =
        if (path.isNullOrBlank()) "" else "$IMAGE_BASE_URL$size$path"
}
