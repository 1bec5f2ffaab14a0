package com.evrafen.data.repository

import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.model.TmdbPaginatedResponse

internal suspend fun discoverFiltered(genreId: Int?, mediaType: String, page: Int, year: String, sortBy: String, repository: MediaRepository): TmdbPaginatedResponse<MediaItemDto> {
    // A null genreId gives null genres, not the string "null".
    val genres = genreId?.toString()
    // TV gets the year as firstAirDateYear, movies as releaseDateYear; anything but "tv" means movies.
    return if (mediaType == "tv") repository.api.discoverTv(page, withGenres = genres, firstAirDateYear = year, sortBy = sortBy)
    else repository.api.discoverMovies(page, withGenres = genres, releaseDateYear = year, sortBy = sortBy)
}
