/*
 * Holds the search screen's state as one SearchUiState in a StateFlow, replacing it through copy
 * on every change. Typed text goes through onQueryChanged into a debounced flow, whose collector
 * runs performSearch and records history for queries of two or more trimmed characters. Genre,
 * year and sort changes switch to filter mode and call loadFilteredResults, and an empty query
 * outside filter mode brings back the trending list. The three result loaders share searchJob, and
 * each cancels the previous job before starting, so only the newest request writes results.
 */
package com.evrafen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evrafen.data.db.SearchHistoryEntity
import com.evrafen.data.model.GenreDto
import com.evrafen.data.repository.MediaRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel orchestrating the search screen.
 * Features:
 * - Reactive search query debouncing (350ms)
 * - Local search history tracking
 * - Trending movies shown before a search
 * - Combined dynamic filtering (genre, year, sort order)
 * - Preference for results that have an image
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MediaRepository(application)

    /**
     * Each update reads the current value and writes a modified copy, so fields not named in a
     * copy call keep their previous values.
     */
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    // Local flow to manage standard query debouncing
    private val searchQueryFlow = MutableStateFlow("")
    /**
     * Shared by loadDiscoverDefaults, loadFilteredResults and performSearch; genre loading and
     * history edits do not use it.
     */
    private var searchJob: Job? = null

    // Search history flow
    val searchHistory: StateFlow<List<SearchHistoryEntity>> = repository.searchHistoryFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * observeSearchQuery also receives the initial empty query about 350 ms later; with filter
     * mode off, that calls loadDiscoverDefaults again, which cancels the first trending load if it
     * is still running.
     */
    init {
        loadGenres()
        observeSearchQuery()
        loadDiscoverDefaults()
    }

    private fun loadGenres() {
        viewModelScope.launch {
            val genres = repository.getGenres()
            _uiState.value = _uiState.value.copy(availableGenres = genres)
        }
    }

    /**
     * debounce is marked FlowPreview in kotlinx.coroutines, so it needs this opt-in.
     */
    @OptIn(FlowPreview::class)
    private fun observeSearchQuery() {
        viewModelScope.launch {
            searchQueryFlow
                .debounce(350) // 350ms debounce
                .distinctUntilChanged()
                .collect { query ->
                    if (query.trim().length >= 2) {
                        // Trimming is applied only here; distinctUntilChanged compares the raw
                        // text, so "ab" followed by "ab " searches twice. A single character such
                        // as " a " is ignored and the previous results stay on screen.
                        performSearch(query.trim())
                        // performSearch only launches a coroutine, so the query is recorded
                        // without waiting for the search to finish or succeed.
                        repository.addSearchQuery(query.trim())
                    } else if (query.trim().isEmpty() && !_uiState.value.isFilterMode) {
                        // Revert to discoverables when cleared
                        loadDiscoverDefaults()
                    }
                }
        }
    }

    // --- Actions ---

    fun onQueryChanged(newQuery: String) {
        // The query is stored at once so the field shows every keystroke, while searching waits
        // for the debounce.
        _uiState.value = _uiState.value.copy(query = newQuery)
        searchQueryFlow.value = newQuery // Forward to debounced processor
    }

    /**
     * Switching type bypasses the debounce: even a one-character query is searched here, and it is
     * not added to history.
     */
    fun onSearchTypeSelected(type: SearchType) {
        _uiState.value = _uiState.value.copy(searchType = type)
        // Refresh search/results with the new search type category
        val currentQuery = _uiState.value.query.trim()
        if (currentQuery.isNotEmpty()) {
            performSearch(currentQuery)
        } else {
            loadFilteredResults() // Reload filtered results
        }
    }

    /**
     * Toggles by id: choosing the genre that is already selected clears it, and filter mode is
     * turned on either way.
     */
    fun onGenreSelected(genre: GenreDto?) {
        _uiState.value = _uiState.value.copy(
            selectedGenre = if (_uiState.value.selectedGenre?.id == genre?.id) null else genre,
            isFilterMode = true
        )
        loadFilteredResults()
    }

    /**
     * Same toggle as genres, comparing year strings; choosing "2020" twice returns to no year.
     */
    fun onYearSelected(year: String?) {
        _uiState.value = _uiState.value.copy(
            selectedYear = if (_uiState.value.selectedYear == year) null else year,
            isFilterMode = true
        )
        loadFilteredResults()
    }

    fun onSortSelected(sortBy: String) {
        _uiState.value = _uiState.value.copy(sortBy = sortBy, isFilterMode = true)
        loadFilteredResults()
    }

    /**
     * Restores the default sort and leaves filter mode, then re-runs the untrimmed query if it has
     * non-blank text.
     */
    fun clearFilters() {
        _uiState.value = _uiState.value.copy(
            selectedGenre = null,
            selectedYear = null,
            sortBy = "popularity.desc",
            isFilterMode = false
        )
        // Re-run the query or load the defaults
        if (_uiState.value.query.isNotBlank()) {
            performSearch(_uiState.value.query)
        } else {
            loadDiscoverDefaults()
        }
    }

    /**
     * Goes through the debounced path, so the chosen entry is searched and recorded again.
     */
    fun selectHistoryQuery(historyQuery: String) {
        onQueryChanged(historyQuery)
    }

    /**
     * Only the repository is changed here; the list the screen shows comes from searchHistory.
     */
    fun deleteHistoryQuery(query: String) {
        viewModelScope.launch {
            repository.deleteSearchQuery(query)
        }
    }

    fun clearAllHistory() {
        viewModelScope.launch {
            repository.clearSearchHistory()
        }
    }

    // --- Data loaders ---

    private fun loadDiscoverDefaults() {
        // Cancelling first stops an older search or filter load from overwriting the trending list
        // later.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // Load trending movies for the initial screen
                val trendingResponse = repository.getTrendingMovies()
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    results = trendingResponse.results,
                    totalResults = trendingResponse.totalResults,
                    currentPage = trendingResponse.page,
                    totalPages = trendingResponse.totalPages
                )
            } catch (e: Exception) {
                // A cancelled job rethrows, so a replaced load never writes an error message.
                if (e is CancellationException) throw e
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.localizedMessage ?: "Failed to load discoveries"
                )
            }
        }
    }

    private fun loadFilteredResults() {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // Use active search category type to make decisions
                val category = when (_uiState.value.searchType) {
                    SearchType.TV -> "tv"
                    else -> "movie" // default to movie discovery
                }
                
                // The text query is not sent here, and paging always starts at page 1.
                val response = repository.discoverFiltered(
                    mediaType = category,
                    genreId = _uiState.value.selectedGenre?.id,
                    year = _uiState.value.selectedYear,
                    sortBy = _uiState.value.sortBy,
                    page = 1
                )
                
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    results = response.results,
                    totalResults = response.totalResults,
                    currentPage = response.page,
                    totalPages = response.totalPages
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.localizedMessage ?: "Failed to filter content"
                )
            }
        }
    }

    /**
     * No caller in this class passes a page, so every search loads page 1.
     */
    private fun performSearch(query: String, page: Int = 1) {
        // A newer search or load replaces the one still running, so its late results cannot overwrite the newer ones
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                // The selected year is sent only for movie and TV searches; the genre and sort
                // filters are not used.
                val response = when (_uiState.value.searchType) {
                    SearchType.ALL -> repository.searchMulti(query, page)
                    SearchType.MOVIES -> repository.searchMovies(query, page, _uiState.value.selectedYear)
                    SearchType.TV -> repository.searchTv(query, page, _uiState.value.selectedYear)
                    SearchType.PEOPLE -> repository.searchPerson(query, page)
                }

                // Keep only items with a poster, backdrop or profile image;
                // fall back to all results when none have one.
                val safeResults = response.results.filter { item ->
                    !item.posterPath.isNullOrBlank() || !item.backdropPath.isNullOrBlank() || !item.profilePath.isNullOrBlank()
                }

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    results = if (safeResults.isNotEmpty()) safeResults else response.results,
                    totalResults = response.totalResults,
                    currentPage = response.page,
                    totalPages = response.totalPages
                )
            } catch (e: Exception) {
                // As in the other loaders, cancellation by a newer search propagates instead of
                // showing "Search failed".
                if (e is CancellationException) throw e
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.localizedMessage ?: "Search failed. Please retry."
                )
            }
        }
    }
}
