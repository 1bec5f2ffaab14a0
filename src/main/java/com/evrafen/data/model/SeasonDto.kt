/*
 * Holds one season entry decoded by Moshi, mapping snake_case JSON names onto properties, and
 * derives a poster URL from its poster path.
 */
package com.evrafen.data.model

import com.evrafen.data.api.TmdbImageUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SeasonDto(
    val id: Long,
    val name: String,
    val overview: String? = null,
    @Json(name = "season_number") val seasonNumber: Int,
    @Json(name = "episode_count") val episodeCount: Int = 0,
    @Json(name = "poster_path") val posterPath: String? = null,
    @Json(name = "air_date") val airDate: String? = null
) {
    /**
     * Recomputed from posterPath on every read, including when posterPath is null.
     */
    val posterUrl: String
        get() = TmdbImageUtils.getPosterUrl(posterPath)
}
