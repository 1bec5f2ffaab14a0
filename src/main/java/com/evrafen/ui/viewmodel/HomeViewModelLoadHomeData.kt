/*
 * Loads every home-screen row in one pass and publishes it through the view model's shared
 * `_uiState`. It first raises the loading or refreshing flag, then starts each fetch as an `async`
 * child of the receiver scope so they run together, and awaits them one by one. Empty Bollywood
 * results fall back to a search, then to a fixed list, and the top-10 strip, hero carousel and up
 * to four genre sections are built from the fetched rows. A complete `HomeUiState` then replaces
 * the old one, carrying over only the OTT selection and OTT lists. On any exception, the existing
 * content stays and only the flags and error message change.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * `isRefresh` only picks which progress flag is raised; both paths run the same loading steps.
 */
internal suspend fun CoroutineScope.loadHomeData(viewModel: HomeViewModel, isRefresh: Boolean) {
    if (isRefresh) {
        // Clearing `errorMessage` here hides an earlier failure while the new load is running.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isRefreshing = true,
            errorMessage = null
        )
    } else {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isLoading = true,
            errorMessage = null
        )
    }

    // An exception thrown in this block ends up in the catch below, which keeps the existing
    // content and only clears the flags.
    try {
        // Kick off all API calls concurrently
        val noticesDeferred = async { viewModel.fetchActiveNotices() }
        // None of these is awaited until every one has started, so all the requests are in flight
        // together.
        val trendingMoviesDeferred = async { fetchTrendingMovies(viewModel) }
        val hollywoodDeferred = async { viewModel.fetchHollywoodMovies() }
        val bollywoodDeferred = async { fetchBollywoodMovies(viewModel) }
        val southIndianDeferred = async { fetchSouthIndianMovies(viewModel) }
        val popularMoviesDeferred = async { viewModel.fetchPopularMovies() }
        val topRatedMoviesDeferred = async { fetchTopRatedMovies(viewModel) }
        val nowPlayingDeferred = async { viewModel.fetchNowPlayingMovies() }
        val upcomingDeferred = async { fetchUpcomingMovies(viewModel) }
        val popularTvDeferred = async { fetchPopularTv(viewModel) }
        val topRatedTvDeferred = async { fetchTopRatedTv(viewModel) }
        val genresDeferred = async { viewModel.fetchGenres() }

        // Await all concurrently-executing API responses
        val activeNotices = noticesDeferred.await()
        // The results are awaited in a fixed order, but the total wait is set by the slowest
        // fetch, not by their sum.
        val trendingMovies = trendingMoviesDeferred.await()
        val hollywoodMovies = hollywoodDeferred.await()
        
        // Without Bollywood results, fall back to a search, then to a fixed list
        val bollywoodRaw = bollywoodDeferred.await()
        val southIndianMovies = southIndianDeferred.await()
        // `bollywoodRaw` stays untouched so that the all-empty check further down sees the real
        // fetch result, not the search or fixed-list substitute.
        var bollywoodMovies = bollywoodRaw
        // This list serves twice: as the Bollywood row of last resort and as part of the carousel
        // fallback.
        val fallbackBollywood = listOf(
            MediaItemDto(857043, "Jawan", posterPath = "/1in84fbedeT993TioM3f23M2Cj.jpg", backdropPath = "/pA332X3C2Cj3O5sW6240J639L41.jpg", voteAverage = 7.8, releaseDate = "2023-09-07", overview = "A high-octane action thriller highlighting a man's emotional journey."),
            MediaItemDto(866398, "Pathaan", posterPath = "/m11L18A2TioM3f23M2Cj.jpg", backdropPath = "/v43TioM3f23M2Cj3O5sW6240J.jpg", voteAverage = 7.4, releaseDate = "2023-01-25", overview = "An Indian secret agent takes on a mercenary outfit."),
            MediaItemDto(781732, "Animal", posterPath = "/hr9L18A2TioM3f23M2Cj.jpg", backdropPath = "/x3TioM3f23M2Cj3O5sW6240J.jpg", voteAverage = 7.2, releaseDate = "2023-12-01", overview = "A son's obsessive love for his father leads to conflict."),
            MediaItemDto(579974, "RRR", posterPath = "/nEu2pA332X3C2Cj3O5sW6240J.jpg", backdropPath = "/m21L18A2TioM3f23M2Cj3O5s.jpg", voteAverage = 7.8, releaseDate = "2022-03-24", overview = "A tale of two legendary revolutionaries in 1920s India."),
            MediaItemDto(1022789, "Stree 2", posterPath = "/31L18A2TioM3f23M2Cj3O5s.jpg", backdropPath = "/w3TioM3f23M2Cj3O5sW6240J.jpg", voteAverage = 7.6, releaseDate = "2024-08-15", overview = "The town of Chanderi is haunted again by a headless entity."),
            MediaItemDto(360814, "Dangal", posterPath = "/p21L18A2TioM3f23M2Cj3O5s.jpg", backdropPath = "/y3TioM3f23M2Cj3O5sW6240J.jpg", voteAverage = 8.0, releaseDate = "2016-12-23", overview = "A former wrestler trains his daughters to become world-class wrestlers.")
        )
        
        // The search runs only after the first Bollywood fetch comes back empty, while the later
        // fetches may still be running.
        if (bollywoodMovies.isEmpty()) {
            // `runCatching` keeps a failed search from reaching the outer catch; a failure counts
            // as no results.
            val searchResults = runCatching {
                viewModel.repository.searchMovies("Bollywood").results
            }.getOrDefault(emptyList())
            // For example, if the search returns 20 items, those become the row; if it returns
            // none or throws, the six fixed entries are used.
            bollywoodMovies = if (searchResults.isNotEmpty()) {
                searchResults
            } else {
                fallbackBollywood
            }
        }
        // The remaining rows are awaited only after the Bollywood fallback, so any search time
        // overlaps with these fetches.
        val popularMovies = popularMoviesDeferred.await()
        val topRatedMovies = topRatedMoviesDeferred.await()
        val nowPlaying = nowPlayingDeferred.await()
        val upcoming = upcomingDeferred.await()
        val popularTv = popularTvDeferred.await()
        val topRatedTv = topRatedTvDeferred.await()
        val genres = genresDeferred.await()

        // Each fetch turns its own failure into an empty row, so TMDB being out of reach shows up
        // as every TMDB row empty: that goes to the catch below, which shows the error and keeps
        // the earlier content.
        if ((trendingMovies + hollywoodMovies + bollywoodRaw + southIndianMovies + popularMovies + topRatedMovies +
                nowPlaying + upcoming + popularTv + topRatedTv).isEmpty()) throw java.io.IOException()

        // Top 10 trending: items with a poster, without duplicates
        val top10Trending = (trendingMovies + popularMovies + popularTv)
            .filter { it.posterUrl.isNotBlank() }
            .distinctBy { it.id }
            .take(10)

        // Compute carousel hero list
        val carouselList = (nowPlaying + trendingMovies + popularMovies + upcoming + bollywoodMovies)
            .filter { it.backdropUrl.isNotBlank() || it.posterUrl.isNotBlank() }
            .distinctBy { it.id }
            .take(10)
            .let { list ->
                if (list.isEmpty()) {
                    (trendingMovies + popularMovies + fallbackBollywood).distinctBy { it.id }.take(5)
                } else {
                    // The fallback skips the image filter. Because it always adds the six fixed
                    // entries, which have distinct ids, it yields exactly five items, so the
                    // carousel is never empty.
                    list
                }
            }
            
        // The carousel always holds at least one item, so the hero is its first entry.
        val heroBanner = carouselList.firstOrNull()

        // Load sections for a fixed set of genres concurrently
        val targetGenreNames = listOf("Action", "Science Fiction", "Animation", "Comedy", "Thriller", "Horror", "Drama")
        // The kept genres follow the order of `genres`, not of `targetGenreNames`. Names must
        // match exactly, and at most 4 of the 7 are used.
        val targetGenres = genres.filter { targetGenreNames.contains(it.name) }.take(4)
        
        // Each genre section is another child of the same scope, so these loads overlap.
        val genreSectionDeferreds = targetGenres.map { genre ->
            async {
                viewModel.genreSection(genre)
            }
        }
        // Sections with no items are dropped, so fewer than four may be shown.
        val genreSections = genreSectionDeferreds.awaitAll().filter { section -> section.items.isNotEmpty() }

        // Set fully completed home state
        viewModel._uiState.value = HomeUiState(
            isLoading = false,
            isRefreshing = false,
            errorMessage = null,
            heroItem = heroBanner,
            heroItems = carouselList,
            notices = activeNotices,
            trendingMovies = trendingMovies,
            top10Trending = top10Trending,
            hollywoodMovies = hollywoodMovies,
            bollywoodMovies = bollywoodMovies,
            southIndianMovies = southIndianMovies,
            popularMovies = popularMovies,
            topRatedMovies = topRatedMovies,
            nowPlayingMovies = nowPlaying,
            upcomingMovies = upcoming,
            popularTv = popularTv,
            topRatedTv = topRatedTv,
            genreSections = genreSections,
            availableOttProviders = DEFAULT_OTT_PROVIDERS,
            selectedOttProvider = viewModel._uiState.value.selectedOttProvider,
            ottMovies = viewModel._uiState.value.ottMovies,
            ottTvShows = viewModel._uiState.value.ottTvShows
        )

    } catch (e: Exception) {
        // `copy` keeps every row from before. The bare `IOException` thrown for all-empty rows has
        // no message, so the fixed text is shown in that case.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isLoading = false,
            isRefreshing = false,
            errorMessage = e.localizedMessage ?: "Failed to load content. Please check your internet connection."
        )
    }
}
