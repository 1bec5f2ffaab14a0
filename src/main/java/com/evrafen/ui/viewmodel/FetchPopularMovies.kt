/*
 * Returns the popular movies response's results, or an empty list if the call throws.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto

internal suspend fun HomeViewModel.fetchPopularMovies(): List<MediaItemDto> {
    return try {
        repository.getPopularMovies().results
    } catch (e: Throwable) {
        emptyList()
    }
}
