/*
 * Fetches one page of titles in a single genre, sorted by popularity, using TV discovery for "tv"
 * and movie discovery otherwise.
 */
package com.evrafen.data.repository

import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.model.TmdbPaginatedResponse

internal suspend fun discoverByGenre(mediaType: String, page: Int, genreId: Int, repository: MediaRepository): TmdbPaginatedResponse<MediaItemDto> {
    // The genre id is sent as a string, and popularity.desc puts the most popular first.
    return if (mediaType == "tv") repository.api.discoverTv(page, genreId.toString(), sortBy = "popularity.desc")
    else repository.api.discoverMovies(page, genreId.toString(), sortBy = "popularity.desc")
}
