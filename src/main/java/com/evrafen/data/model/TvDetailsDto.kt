/*
 * Holds a series-details response decoded by a Moshi generated adapter and derives display values
 * from it. Every field except id and name has a default, so a partial payload still parses. The
 * computed properties are worked out again on each read, so they always follow the raw fields.
 */
package com.evrafen.data.model

import com.evrafen.data.api.TmdbImageUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Series details with the appended credits, videos, similar and recommendations; only id and
 * name must be present. seasons may include season 0 (specials).
 */
@JsonClass(generateAdapter = true)
data class TvDetailsDto(
    val id: Long,
    val name: String,
    val overview: String? = null,
    val tagline: String? = null,
    @Json(name = "poster_path") val posterPath: String? = null,
    @Json(name = "backdrop_path") val backdropPath: String? = null,
    @Json(name = "vote_average") val voteAverage: Double? = null,
    @Json(name = "vote_count") val voteCount: Int? = null,
    @Json(name = "first_air_date") val firstAirDate: String? = null,
    @Json(name = "last_air_date") val lastAirDate: String? = null,
    @Json(name = "number_of_seasons") val numberOfSeasons: Int? = null,
    @Json(name = "number_of_episodes") val numberOfEpisodes: Int? = null,
    val status: String? = null,
    val genres: List<GenreDto> = emptyList(),
    val seasons: List<SeasonDto> = emptyList(),
    val credits: CreditsDto? = null,
    val videos: VideosDto? = null,
    val similar: TmdbPaginatedResponse<MediaItemDto>? = null,
    val recommendations: TmdbPaginatedResponse<MediaItemDto>? = null
) {
    val posterUrl: String get() = TmdbImageUtils.getPosterUrl(posterPath)
    /**
     * When the backdrop URL comes back blank, the poster URL is used instead, so a series with
     * only a poster still gets an image here.
     */
    val backdropUrl: String get() = TmdbImageUtils.getBackdropUrl(backdropPath).ifBlank { posterUrl }
    /**
     * Takes the first four characters of the air date: "2019-04-14" gives "2019", and a null or
     * empty date gives an empty string.
     */
    val displayYear: String get() = firstAirDate.orEmpty().take(4)
    val mainTrailer: VideoDto? get() = findMainTrailer(videos)
}
