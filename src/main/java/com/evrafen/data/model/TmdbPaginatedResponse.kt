package com.evrafen.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One page of a TMDB list (20 results a page); page counts from 1.
 */
@JsonClass(generateAdapter = true)
data class TmdbPaginatedResponse<T>(
    val page: Int,
    val results: List<T>,
    @Json(name = "total_pages") val totalPages: Int,
    @Json(name = "total_results") val totalResults: Int
)
