/*
 * Room entity for the media_items table, keyed by tmdbId, pairing display metadata with favorite,
 * watchlist and recently-watched flags plus playback position and last chosen source, season and
 * episode. Computed getters derive image URLs, a year and a progress fraction without storing
 * them.
 */
package com.evrafen.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evrafen.data.api.TmdbImageUtils

@Entity(tableName = "media_items")
data class MediaItemEntity(
    @PrimaryKey
    val tmdbId: Long,

    val mediaType: String,
    val title: String,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val voteAverage: Double = 0.0,
    val releaseDate: String = "",
    val overview: String = "",

    val isFavorite: Boolean = false,
    val isWatchlist: Boolean = false,
    val isRecentlyWatched: Boolean = false,
    val lastWatchedTimestamp: Long = 0L,
    val watchedDurationMs: Long = 0L,
    val totalDurationMs: Long = 0L,

    val selectedSource: String = "Trailer HD",
    val lastWatchedSeason: Int = 1,
    val lastWatchedEpisode: Int = 1
) {
    val posterUrl: String
        get() = TmdbImageUtils.getPosterUrl(posterPath)

    // Falls back to the poster when no backdrop is available
    val backdropUrl: String
        get() = TmdbImageUtils.getBackdropUrl(backdropPath).ifBlank { posterUrl }

    /**
     * Takes the first four characters, so "2019-05-30" yields "2019".
     */
    val displayYear: String
        get() = releaseDate.take(4)

    /**
     * For example 30000 of 120000 ms gives 0.25; progress past the total clamps to 1.
     */
    val progressFraction: Float
        get() = if (totalDurationMs > 0) {
            (watchedDurationMs.toFloat() / totalDurationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            // A zero total avoids dividing by zero.
            0f
        }
}
