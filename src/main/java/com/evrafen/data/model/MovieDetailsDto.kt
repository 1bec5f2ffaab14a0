package com.evrafen.data.model

import com.evrafen.data.api.TmdbImageUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Movie details with the appended credits, videos, similar and recommendations; only id and
 * title must be present.
 */
@JsonClass(generateAdapter = true)
data class MovieDetailsDto(
    val id: Long,
    val title: String,
    val overview: String? = null,
    val tagline: String? = null,
    @Json(name = "poster_path") val posterPath: String? = null,
    @Json(name = "backdrop_path") val backdropPath: String? = null,
    @Json(name = "vote_average") val voteAverage: Double? = null,
    @Json(name = "vote_count") val voteCount: Int? = null,
    @Json(name = "release_date") val releaseDate: String? = null,
    val runtime: Int? = null,
    val status: String? = null,
    val budget: Long? = null,
    val revenue: Long? = null,
    val genres: List<GenreDto> = emptyList(),
    val credits: CreditsDto? = null,
    val videos: VideosDto? = null,
    val similar: TmdbPaginatedResponse<MediaItemDto>? = null,
    val recommendations: TmdbPaginatedResponse<MediaItemDto>? = null
) {
    val posterUrl: String get() = TmdbImageUtils.getPosterUrl(posterPath)
    val backdropUrl: String get() = TmdbImageUtils.getBackdropUrl(backdropPath).ifBlank { posterUrl }
    val displayYear: String get() = releaseDate.orEmpty().take(4)

    /**
     * 135 minutes gives "2h 15m", 45 gives "45m"; no runtime gives "".
     */
    val formattedRuntime: String
        get() {
            val minutes = runtime ?: 0
            if (minutes <= 0) return ""
            return if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"
        }

    /**
     * A YouTube trailer first, then a YouTube teaser; null when there is neither.
     */
    val mainTrailer: VideoDto? get() = findMainTrailer(videos)
}

internal fun findMainTrailer(videos: VideosDto?): VideoDto? {
    val candidates = videos?.results.orEmpty().filter { it.isYouTubeTrailer }
    return candidates.firstOrNull { it.type.equals("Trailer", ignoreCase = true) } ?: candidates.firstOrNull()
}
