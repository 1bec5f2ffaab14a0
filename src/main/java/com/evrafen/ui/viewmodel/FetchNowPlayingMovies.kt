/*
 * Unwraps results from the now-playing movies response; anything thrown also yields an empty list.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto

internal suspend fun HomeViewModel.fetchNowPlayingMovies(): List<MediaItemDto> {
    return try {
        repository.getNowPlayingMovies().results
    } catch (e: Throwable) {
        emptyList()
    }
}
