/*
 * Holds an immutable snapshot of search screen state: query text, search type, optional genre and
 * year filters, sort key, the loaded results with paging counters, and loading, filter-mode and
 * error flags.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.GenreDto
import com.evrafen.data.model.MediaItemDto

data class SearchUiState(
    val query: String = "",
    val searchType: SearchType = SearchType.ALL,
    val selectedGenre: GenreDto? = null,
    val selectedYear: String? = null,
    val sortBy: String = "popularity.desc",
    val availableGenres: List<GenreDto> = emptyList(),
    val results: List<MediaItemDto> = emptyList(),
    val totalResults: Int = 0,
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val isLoading: Boolean = false,
    val isFilterMode: Boolean = false,
    val errorMessage: String? = null
)
