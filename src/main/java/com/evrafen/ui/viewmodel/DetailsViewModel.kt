/*
 * Loads one title's details from MediaRepository, maps either a movie or a TV response into a
 * single UnifiedMediaDetails, and publishes all screen state through one StateFlow of
 * DetailsUiState. Construction starts two coroutines: one mirrors the stored favorite and
 * watchlist flags for the id, the other fetches the details. For TV titles, loading the details
 * selects the first season and then loads its episodes, and selectSeason repeats that for another
 * season. Every update replaces the state with a copy of the current value, so each writer changes
 * only the fields it sets. The toggle methods never set the flags themselves and rely on the flow
 * collected in observeDbState to report them.
 */
package com.evrafen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evrafen.data.repository.MediaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DetailsViewModel(application: Application, private val tmdbId: Long, private val mediaType: String) : AndroidViewModel(application) {
    private val repository = MediaRepository(application)
    private val _uiState = MutableStateFlow(DetailsUiState())
    val uiState = _uiState.asStateFlow()

    init {
        observeDbState()
        loadDetails()
    }

    private fun observeDbState() {
        viewModelScope.launch {
            // A null entity means nothing is stored for this id, so both flags read false.
            repository.getMediaStateFlow(tmdbId).collect { entity ->
                _uiState.value = _uiState.value.copy(
                    isFavorite = entity?.isFavorite ?: false,
                    isWatchlist = entity?.isWatchlist ?: false
                )
            }
        }
    }

    /**
     * Can be called again after a failure; each call sets isLoading and clears errorMessage before
     * fetching.
     */
    fun loadDetails() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // Any mediaType other than "tv", in any letter case, is loaded as a movie.
                if (mediaType.equals("tv", ignoreCase = true)) {
                    val tv = repository.getTvDetails(tmdbId)
                    // Season count reads as "3 Seasons" for 3 and as "1 Season" for 1 or null;
                    // season 0 is dropped from the list of seasons.
                    val unified = UnifiedMediaDetails(
                        id = tv.id, mediaType = "tv", title = tv.name, overview = tv.overview ?: "", tagline = tv.tagline ?: "",
                        posterUrl = tv.posterUrl, backdropUrl = tv.backdropUrl, posterPath = tv.posterPath, backdropPath = tv.backdropPath,
                        voteAverage = tv.voteAverage ?: 0.0, voteCount = tv.voteCount ?: 0, releaseDate = tv.firstAirDate ?: "", displayYear = tv.displayYear,
                        runtimeFormatted = "${tv.numberOfSeasons ?: 1} Season" + (if ((tv.numberOfSeasons ?: 1) > 1) "s" else ""),
                        status = tv.status ?: "", genres = tv.genres, cast = tv.credits?.cast ?: emptyList(),
                        trailer = tv.mainTrailer, similar = tv.similar?.results ?: emptyList(), recommendations = tv.recommendations?.results ?: emptyList(),
                        seasons = tv.seasons.filter { it.seasonNumber > 0 }, rawTvDetails = tv
                    )
                    // If no season remains after the filter, season 1 is still selected and
                    // requested.
                    val firstSeasonNum = unified.seasons.firstOrNull()?.seasonNumber ?: 1
                    _uiState.value = _uiState.value.copy(details = unified, isLoading = false, selectedSeasonNumber = firstSeasonNum)
                    // isLoading is already false here, so the details show while episodes load in
                    // their own coroutine.
                    loadSeasonEpisodes(firstSeasonNum)
                } else {
                    val movie = repository.getMovieDetails(tmdbId)
                    val unified = UnifiedMediaDetails(
                        id = movie.id, mediaType = "movie", title = movie.title, overview = movie.overview ?: "", tagline = movie.tagline ?: "",
                        posterUrl = movie.posterUrl, backdropUrl = movie.backdropUrl, posterPath = movie.posterPath, backdropPath = movie.backdropPath,
                        voteAverage = movie.voteAverage ?: 0.0, voteCount = movie.voteCount ?: 0, releaseDate = movie.releaseDate ?: "", displayYear = movie.displayYear,
                        runtimeFormatted = movie.formattedRuntime, status = movie.status ?: "", genres = movie.genres, cast = movie.credits?.cast ?: emptyList(),
                        trailer = movie.mainTrailer, similar = movie.similar?.results ?: emptyList(), recommendations = movie.recommendations?.results ?: emptyList(),
                        rawMovieDetails = movie
                    )
                    _uiState.value = _uiState.value.copy(details = unified, isLoading = false)
                }
            } catch (e: Exception) {
                // Failures in either branch land here; details keeps whatever value it held
                // before.
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = e.localizedMessage ?: "Failed to load details")
            }
        }
    }

    fun selectSeason(seasonNumber: Int) {
        // The selection is set before loading so that the check in loadSeasonEpisodes sees the new
        // number.
        _uiState.value = _uiState.value.copy(selectedSeasonNumber = seasonNumber)
        loadSeasonEpisodes(seasonNumber)
    }

    private fun loadSeasonEpisodes(seasonNumber: Int) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingEpisodes = true)
            try {
                // Example: picking season 2 and then season 3 starts two requests; if season 2
                // answers last, the check below sees 3 selected and drops that result.
                val seasonDetails = repository.getTvSeasonDetails(tmdbId, seasonNumber)
                // A season picked while this request ran has its own request
                if (_uiState.value.selectedSeasonNumber != seasonNumber) return@launch
                _uiState.value = _uiState.value.copy(seasonEpisodes = seasonDetails.episodes, isLoadingEpisodes = false)
            } catch (e: Exception) {
                // Only the loading flag is cleared, so seasonEpisodes keeps the list it had
                // before.
                _uiState.value = _uiState.value.copy(isLoadingEpisodes = false)
            }
        }
    }

    fun toggleFavorite() {
        // Does nothing until details have loaded, since the repository call needs the title's
        // fields.
        val d = _uiState.value.details ?: return
        viewModelScope.launch {
            // The new flag reaches _uiState only through the flow collected in observeDbState.
            repository.toggleFavorite(d.id, d.mediaType, d.title, d.posterPath, d.backdropPath, d.voteAverage, d.releaseDate, d.overview)
        }
    }

    fun toggleWatchlist() {
        val d = _uiState.value.details ?: return
        viewModelScope.launch {
            // As with favorites, the watchlist flag comes back through that same flow.
            repository.toggleWatchlist(d.id, d.mediaType, d.title, d.posterPath, d.backdropPath, d.voteAverage, d.releaseDate, d.overview)
        }
    }
}
