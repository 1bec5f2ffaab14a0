/*
 * Pairs a genre with the movies discovered for its genre id.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.GenreDto

internal suspend fun HomeViewModel.genreSection(genre: GenreDto): GenreSection {
    return try {
        val results = repository.discoverByGenre(genre.id, "movie").results
        GenreSection(genre, results)
    } catch (e: Exception) {
        GenreSection(genre, emptyList())
    }
}
