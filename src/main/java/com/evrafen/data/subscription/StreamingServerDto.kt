package com.evrafen.data.subscription

import com.squareup.moshi.Json

/**
 * A row of the streaming_servers table. The URL templates hold placeholders such as {tmdb_id},
 * {season} and {episode}; the watch screen uses the active rows, lowest priority first.
 */
data class StreamingServerDto(
    @Json(name = "id")                 val id: String,
    @Json(name = "name")               val name: String,
    @Json(name = "description")        val description: String? = null,
    @Json(name = "movie_url_template") val movieUrlTemplate: String? = null,
    @Json(name = "tv_url_template")    val tvUrlTemplate: String? = null,
    @Json(name = "is_active")          val isActive: Boolean = true,
    @Json(name = "priority")           val priority: Int = 0,
    @Json(name = "sort_order")         val sortOrder: Int = 0
)
