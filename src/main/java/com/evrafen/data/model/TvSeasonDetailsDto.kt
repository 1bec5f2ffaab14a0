package com.evrafen.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * TV season details response.
 */
@JsonClass(generateAdapter = true)
data class TvSeasonDetailsDto(
    val id: Long,
    val name: String,
    @Json(name = "season_number") val seasonNumber: Int,
    val episodes: List<EpisodeDto> = emptyList(),
    val overview: String? = null,
    @Json(name = "poster_path") val posterPath: String? = null
)
