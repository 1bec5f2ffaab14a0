/*
 * Fetches movie results for one provider from the repository.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.repository.MediaRepository

suspend fun discoverMoviesByProvider(repository: MediaRepository, provider: OttProvider): List<MediaItemDto> {
    // Any exception becomes an empty list, so failure looks like no results.
    return try {
        repository.discoverByOttProvider(provider.providerIds, "movie").results
    } catch (_: Throwable) { emptyList() }
}
