/*
 * Unwraps results from the Hollywood movies response; anything thrown yields an empty list.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto

internal suspend fun HomeViewModel.fetchHollywoodMovies(): List<MediaItemDto> {
    return try {
        repository.getHollywoodMovies().results
    } catch (e: Throwable) {
        emptyList()
    }
}
