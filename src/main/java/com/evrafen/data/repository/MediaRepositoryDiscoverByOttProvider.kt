/*
 * Fetches one page of titles offered by a watch provider, sorted by popularity, using TV discovery
 * for "tv" and movie discovery otherwise.
 */
package com.evrafen.data.repository

import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.model.TmdbPaginatedResponse

internal suspend fun discoverByOttProvider(mediaType: String, page: Int, providerId: String, region: String, repository: MediaRepository): TmdbPaginatedResponse<MediaItemDto> {
    // The region goes with the provider id, so the provider filter applies within that region.
    return if (mediaType == "tv") repository.api.discoverTv(page, withWatchProviders = providerId, watchRegion = region, sortBy = "popularity.desc")
    else repository.api.discoverMovies(page, withWatchProviders = providerId, watchRegion = region, sortBy = "popularity.desc")
}
