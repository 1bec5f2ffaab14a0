package com.evrafen.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One episode of a season; id, name, episode_number and season_number must be present.
 */
@JsonClass(generateAdapter = true)
data class EpisodeDto(
    val id: Long,
    val name: String,
    val overview: String? = null,
    @Json(name = "episode_number") val episodeNumber: Int,
    @Json(name = "season_number") val seasonNumber: Int,
    @Json(name = "still_path") val stillPath: String? = null,
    @Json(name = "vote_average") val voteAverage: Double? = null,
    @Json(name = "air_date") val airDate: String? = null,
    val runtime: Int? = null
)
