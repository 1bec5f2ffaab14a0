/*
 * Holds the state for the home screen and runs its user actions. A private-to-the-module
 * MutableStateFlow of HomeUiState is the single place screen state changes, and the UI reads it
 * through a read-only view. Repository database flows become StateFlows here. Loading starts on
 * construction. Every action launches in viewModelScope, so its work is cancelled when the view
 * model is cleared.
 */
package com.evrafen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evrafen.data.db.DownloadEntity
import com.evrafen.data.db.MediaItemEntity
import com.evrafen.data.download.ActiveDownloadProgress
import com.evrafen.data.download.DownloadHelper
import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.notice.SupabaseNoticeManager
import com.evrafen.data.repository.MediaRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Internal so package-level helpers such as fetchBollywoodMovies can call the repository
     * through the view model.
     */
    internal val repository = MediaRepository(application)

    /**
     * Internal because code that receives this view model also replaces state through it, always
     * by copying the current value.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    // Reactive DB flows
    val continueWatching: StateFlow<List<MediaItemEntity>> = repository.continueWatchingFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * WhileSubscribed(5000) keeps the database query running for 5 s after the last collector
     * leaves, so a short gap does not restart it; collectors see an empty list until the first
     * emission.
     */
    val watchlist: StateFlow<List<MediaItemEntity>> = repository.watchlistFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val favorites: StateFlow<List<MediaItemEntity>> = repository.favoritesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val downloads: StateFlow<List<DownloadEntity>> = repository.downloadsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Exposed directly from DownloadHelper without stateIn, so every screen reads the same shared
     * progress map.
     */
    val downloadProgressMap: StateFlow<Map<Long, ActiveDownloadProgress>> = DownloadHelper.downloadProgressMap

    init {
        // Runs on construction, so the first collector of uiState sees loading already under way
        // without the UI calling it.
        loadHomeData()
    }

    fun loadHomeData(isRefresh: Boolean = false) {
        // With two arguments this resolves to the other loadHomeData, not to this member, so it
        // does not recurse.
        viewModelScope.launch { loadHomeData(this@HomeViewModel, isRefresh) }
    }

    fun selectOttProvider(provider: OttProvider) {
        // Repeat taps are ignored only once lists exist, so reselecting the same provider after an
        // empty or failed fetch tries again.
        if (_uiState.value.selectedOttProvider.id == provider.id && _uiState.value.ottMovies.isNotEmpty()) return
        _uiState.value = _uiState.value.copy(selectedOttProvider = provider, isOttLoading = provider.id != "all")
        // The "all" provider has no fetch: it clears both lists and turns loading off.
        if (provider.id == "all") {
            _uiState.value = _uiState.value.copy(ottMovies = emptyList(), ottTvShows = emptyList(), isOttLoading = false)
            return
        }
        viewModelScope.launch {
            try {
                // Both requests run at once, so the wait is about the slower of the two rather
                // than their sum.
                val moviesDeferred = async { discoverMoviesByProvider(repository, provider) }
                val tvShowsDeferred = async { discoverTvByProvider(repository, provider) }
                val movies = moviesDeferred.await()
                val tvShows = tvShowsDeferred.await()
                // A provider picked while this fetch ran has its own fetch, whose lists win
                if (_uiState.value.selectedOttProvider.id != provider.id) return@launch
                _uiState.value = _uiState.value.copy(
                    ottMovies = movies,
                    ottTvShows = tvShows,
                    isOttLoading = false
                )
            } catch (e: Exception) {
                // On failure the previous lists stay in place and only the loading flag is
                // cleared.
                _uiState.value = _uiState.value.copy(isOttLoading = false)
            }
        }
    }

    fun toggleWatchlist(item: MediaItemDto) {
        viewModelScope.launch {
            // A null overview is stored as an empty string.
            repository.toggleWatchlist(
                tmdbId = item.id,
                mediaType = item.resolvedMediaType,
                title = item.displayTitle,
                posterPath = item.posterPath,
                backdropPath = item.backdropPath,
                voteAverage = item.ratingScore,
                releaseDate = item.displayDate,
                overview = item.overview ?: ""
            )
        }
    }

    fun toggleFavorite(item: MediaItemDto) {
        viewModelScope.launch {
            repository.toggleFavorite(
                tmdbId = item.id,
                mediaType = item.resolvedMediaType,
                title = item.displayTitle,
                posterPath = item.posterPath,
                backdropPath = item.backdropPath,
                voteAverage = item.ratingScore,
                releaseDate = item.displayDate,
                overview = item.overview ?: ""
            )
        }
    }

    fun deleteDownload(downloadId: Long) {
        viewModelScope.launch { repository.deleteDownload(downloadId) }
    }

    fun dismissNotice(noticeId: String) {
        viewModelScope.launch {
            // The local list is filtered only after this call returns, so if it throws the notice
            // stays visible; the filter drops every notice with that id.
            SupabaseNoticeManager.dismissNotice(getApplication(), noticeId)
            _uiState.value = _uiState.value.copy(
                notices = _uiState.value.notices.filter { it.id != noticeId }
            )
        }
    }
}
