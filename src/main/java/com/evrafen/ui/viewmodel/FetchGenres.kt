/*
 * Returns the repository's genres, or an empty list when the call throws anything.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.GenreDto

internal suspend fun HomeViewModel.fetchGenres(): List<GenreDto> {
    return try {
        repository.getGenres()
    } catch (e: Throwable) {
        emptyList()
    }
}
