/*
 * Holds one immutable snapshot of the home screen: hero content, notices, media rows, genre
 * sections, the OTT provider picker with its movie and TV results, and the loading, refresh and
 * error flags. With no arguments it gives the starting state: empty lists, isLoading true, no
 * error, and the first default OTT provider selected.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.notice.SupabaseNoticeItem

/**
 * Building it with default arguments needs DEFAULT_OTT_PROVIDERS to be non-empty, because first()
 * throws on an empty list.
 */
data class HomeUiState(
    val heroItem: MediaItemDto? = null,
    val heroItems: List<MediaItemDto> = emptyList(),
    val notices: List<SupabaseNoticeItem> = emptyList(),
    val trendingMovies: List<MediaItemDto> = emptyList(),
    val top10Trending: List<MediaItemDto> = emptyList(),
    val hollywoodMovies: List<MediaItemDto> = emptyList(),
    val bollywoodMovies: List<MediaItemDto> = emptyList(),
    val southIndianMovies: List<MediaItemDto> = emptyList(),
    val popularMovies: List<MediaItemDto> = emptyList(),
    val topRatedMovies: List<MediaItemDto> = emptyList(),
    val nowPlayingMovies: List<MediaItemDto> = emptyList(),
    val upcomingMovies: List<MediaItemDto> = emptyList(),
    val popularTv: List<MediaItemDto> = emptyList(),
    val topRatedTv: List<MediaItemDto> = emptyList(),
    val genreSections: List<GenreSection> = emptyList(),
    val availableOttProviders: List<OttProvider> = DEFAULT_OTT_PROVIDERS,
    val selectedOttProvider: OttProvider = DEFAULT_OTT_PROVIDERS.first(),
    val ottMovies: List<MediaItemDto> = emptyList(),
    val ottTvShows: List<MediaItemDto> = emptyList(),
    val isOttLoading: Boolean = false,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
)
