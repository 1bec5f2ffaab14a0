/*
 * Models one entry of a JSON response that can be a movie, a TV show or a person, with every field
 * except id optional. Read-only properties turn those nullable fields into display values. Title
 * and date fall back from the movie keys to the TV keys. Image URLs come from TmdbImageUtils, and
 * the backdrop falls back to the poster.
 */
package com.evrafen.data.model

import com.evrafen.data.api.TmdbImageUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MediaItemDto(
    val id: Long,
    val title: String? = null,
    val name: String? = null,
    val overview: String? = null,
    @Json(name = "poster_path")
    val posterPath: String? = null,
    @Json(name = "backdrop_path")
    val backdropPath: String? = null,
    @Json(name = "media_type")
    val mediaType: String? = null,
    @Json(name = "vote_average")
    val voteAverage: Double? = null,
    @Json(name = "vote_count")
    val voteCount: Int? = null,
    @Json(name = "release_date")
    val releaseDate: String? = null,
    @Json(name = "first_air_date")
    val firstAirDate: String? = null,
    val popularity: Double? = null,
    @Json(name = "genre_ids")
    val genreIds: List<Int>? = null,
    val adult: Boolean? = false,
    @Json(name = "profile_path")
    val profilePath: String? = null,
    @Json(name = "known_for_department")
    val knownForDepartment: String? = null
) {
    val displayTitle: String get() = title ?: name ?: "Untitled"
    val displayDate: String get() = releaseDate ?: firstAirDate ?: ""
    /**
     * Takes the first four characters of displayDate, so "2019-05-24" gives "2019" and a missing
     * date gives "".
     */
    val displayYear: String get() = displayDate.take(4)
    /**
     * Without media_type, a title means movie and only a name means tv; with neither it still
     * defaults to "movie".
     */
    val resolvedMediaType: String get() = mediaType ?: when {
        title != null -> "movie"
        name != null -> "tv"
        else -> "movie"
    }
    val posterUrl: String get() = TmdbImageUtils.getPosterUrl(posterPath)
    val backdropUrl: String get() = TmdbImageUtils.getBackdropUrl(backdropPath).ifBlank { posterUrl }
    val ratingScore: Double get() = voteAverage ?: 0.0
}
