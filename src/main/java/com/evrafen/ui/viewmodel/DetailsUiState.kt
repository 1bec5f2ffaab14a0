/*
 * Immutable state for a media details screen, covering details, the selected season's episodes,
 * loading and error status, and favorite and watchlist flags.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.EpisodeDto

/**
 * A default instance has null details, isLoading true and season 1 selected.
 */
data class DetailsUiState(
    val details: UnifiedMediaDetails? = null,
    val selectedSeasonNumber: Int = 1,
    val seasonEpisodes: List<EpisodeDto> = emptyList(),
    val isLoadingEpisodes: Boolean = false,
    val isFavorite: Boolean = false,
    val isWatchlist: Boolean = false,
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)
