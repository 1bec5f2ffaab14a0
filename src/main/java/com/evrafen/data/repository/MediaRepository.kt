/*
 * Serves as the one data access point for media screens, combining a local database read through
 * MediaDao with remote calls through TmdbApiService. Saved lists are exposed as flows obtained
 * once per repository. Each suspend method switches to the IO dispatcher, so callers may invoke it
 * from the main thread. Several category loaders chain fallback queries, so a failed or empty
 * query is replaced by another query or an empty page. The favorite, watchlist and progress
 * writers share one row per tmdbId and remove it through cleanOrphan once no list flag still holds
 * it.
 */
package com.evrafen.data.repository

import android.content.Context
import com.evrafen.data.api.TmdbApiClient
import com.evrafen.data.api.TmdbApiService
import com.evrafen.data.db.AppDatabase
import com.evrafen.data.db.DownloadEntity
import com.evrafen.data.db.MediaDao
import com.evrafen.data.db.MediaItemEntity
import com.evrafen.data.db.SearchHistoryEntity
import com.evrafen.data.model.GenreDto
import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.model.TmdbPaginatedResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class MediaRepository(private val context: Context) {

    /**
     * Kotlin runs property initialisers in declaration order, so database and mediaDao must stay
     * above the flow properties that call mediaDao during construction.
     */
    private val database: AppDatabase = AppDatabase.getInstance(context)
    internal val mediaDao: MediaDao = database.mediaDao()
    /**
     * A getter rather than a stored value, so each use of api calls getService again;
     * getBollywoodMovies can reach it up to four times in one call.
     */
    internal val api: TmdbApiService get() = TmdbApiClient.getService(context)

    /**
     * Every flow below is fetched once at construction and shared by all collectors of this
     * repository instance.
     */
    val favoritesFlow: Flow<List<MediaItemEntity>> = mediaDao.getFavorites()
    val watchlistFlow: Flow<List<MediaItemEntity>> = mediaDao.getWatchlist()
    val recentlyWatchedFlow: Flow<List<MediaItemEntity>> = mediaDao.getRecentlyWatched()
    val continueWatchingFlow: Flow<List<MediaItemEntity>> = mediaDao.getContinueWatching()
    val searchHistoryFlow: Flow<List<SearchHistoryEntity>> = mediaDao.getSearchHistory()
    val downloadsFlow: Flow<List<DownloadEntity>> = mediaDao.getAllDownloads()

    /**
     * Unlike getMediaItem, this returns a Flow of a nullable row, so collectors must handle null,
     * for example after cleanOrphan has removed the item.
     */
    fun getMediaStateFlow(tmdbId: Long): Flow<MediaItemEntity?> = mediaDao.getMediaItemFlow(tmdbId)
    
    suspend fun getMediaItem(tmdbId: Long): MediaItemEntity? = withContext(Dispatchers.IO) {
        mediaDao.getMediaItem(tmdbId)
    }

    fun getDownloadsForMediaFlow(tmdbId: Long): Flow<List<DownloadEntity>> = mediaDao.getDownloadsForMedia(tmdbId)

    // Cached dynamic genres
    private var cachedGenres: List<GenreDto> = emptyList()

    /**
     * Only a non-empty list is cached, so later calls reuse the first successful result for the
     * lifetime of this repository instance.
     */
    suspend fun getGenres(): List<GenreDto> = withContext(Dispatchers.IO) {
        if (cachedGenres.isNotEmpty()) return@withContext cachedGenres
        try {
            val movieGenres = api.getMovieGenres().genres
            val tvGenres = api.getTvGenres().genres
            // distinctBy keeps the first occurrence, and movie genres come first, so movie names
            // win on shared ids: movie ids [28, 12] and tv ids [10759, 28] give [12, 28, 10759].
            val combined = (movieGenres + tvGenres).distinctBy { it.id }.sortedBy { it.id }
            cachedGenres = combined
            combined
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Trending Feeds
    suspend fun getTrendingMovies(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getTrendingMovies(page = page)
    }

    suspend fun getTrendingTv(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getTrendingTv(page = page)
    }

    suspend fun getPopularMovies(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getPopularMovies(page = page)
    }

    suspend fun getTopRatedMovies(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getTopRatedMovies(page = page)
    }

    suspend fun getNowPlayingMovies(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getNowPlayingMovies(page = page)
    }

    suspend fun getUpcomingMovies(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getUpcomingMovies(page = page)
    }

    suspend fun getPopularTv(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getPopularTv(page = page)
    }

    suspend fun getTopRatedTv(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getTopRatedTv(page = page)
    }

    suspend fun getOnTheAirTv(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        api.getOnTheAirTv(page = page)
    }

    // Smart Category Queries
    suspend fun getBollywoodMovies(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        // The inner try covers both discover queries and falls back to a plain search; the outer
        // try covers that fallback search and turns its failure into an empty page.
        try {
            try {
                // Discover using Hindi language or country=IN
                val discoverResponse = api.discoverMovies(
                    page = page,
                    withOriginalLanguage = "hi",
                    sortBy = "popularity.desc"
                )
                // The fallbacks run in order: Hindi original language, then origin country, then a
                // text search. Each later query runs only when the earlier one returns no results.
                if (discoverResponse.results.isNotEmpty()) {
                    discoverResponse
                } else {
                    val countryRes = api.discoverMovies(page = page, withOriginCountry = "IN", sortBy = "popularity.desc")
                    if (countryRes.results.isNotEmpty()) {
                        countryRes
                    } else {
                        // If this search throws, the inner catch runs the same search once more
                        // before the outer catch gives up.
                        api.searchMovies(query = "Hindi", page = page)
                    }
                }
            } catch (e: Exception) {
                api.searchMovies(query = "Hindi", page = page)
            }
        } catch (e: Exception) {
            // totalPages and totalResults of 0 let paging callers treat the category as finished
            // rather than failed.
            TmdbPaginatedResponse(page = page, results = emptyList(), totalPages = 0, totalResults = 0)
        }
    }

    suspend fun getHollywoodMovies(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        try {
            api.discoverMovies(
                page = page,
                withOriginalLanguage = "en",
                sortBy = "popularity.desc"
            )
        } catch (e: Exception) {
            // Any exception from getPopularMovies is not caught here and reaches the caller.
            getPopularMovies(page)
        }
    }

    suspend fun getSouthIndianMovies(page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        try {
            val southDiscover = api.discoverMovies(
                page = page,
                withOriginalLanguage = "te|ta|ml|kn",
                sortBy = "popularity.desc"
            )
            if (southDiscover.results.isNotEmpty()) {
                southDiscover
            } else {
                // Retried with a single language only when the combined query returns an empty
                // page; a thrown error skips this and yields an empty page.
                api.discoverMovies(
                    page = page,
                    withOriginalLanguage = "te",
                    sortBy = "popularity.desc"
                )
            }
        } catch (e: Exception) {
            TmdbPaginatedResponse(page = page, results = emptyList(), totalPages = 0, totalResults = 0)
        }
    }

    suspend fun discoverByGenre(genreId: Int, mediaType: String = "movie", page: Int = 1): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        // Delegates to an overload that takes the repository as its last argument, with the
        // arguments reordered; the IO switch happens here, around that call.
        discoverByGenre(mediaType, page, genreId, this@MediaRepository)
    }

    /**
     * The region defaults to "IN" and is passed through together with the provider id.
     */
    suspend fun discoverByOttProvider(providerId: String, mediaType: String = "movie", page: Int = 1, region: String = "IN"): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        discoverByOttProvider(mediaType, page, providerId, region, this@MediaRepository)
    }

    // Search Integration
    suspend fun searchMulti(query: String, page: Int = 1) = withContext(Dispatchers.IO) {
        api.searchMulti(query, page)
    }

    /**
     * A null year is passed on unchanged.
     */
    suspend fun searchMovies(query: String, page: Int = 1, year: String? = null) = withContext(Dispatchers.IO) {
        api.searchMovies(query, page, year)
    }

    suspend fun searchTv(query: String, page: Int = 1, year: String? = null) = withContext(Dispatchers.IO) {
        api.searchTv(query, page, year)
    }

    suspend fun searchPerson(query: String, page: Int = 1) = withContext(Dispatchers.IO) {
        api.searchPerson(query, page)
    }

    suspend fun discoverFiltered(
        mediaType: String,
        genreId: Int?,
        year: String?,
        sortBy: String,
        page: Int = 1
    ): TmdbPaginatedResponse<MediaItemDto> = withContext(Dispatchers.IO) {
        // Only the exact string "tv" selects TV discovery; any other mediaType, including
        // unexpected values, queries movies. The year goes to the first-air-date filter for TV and
        // to the release-date filter for movies.
        if (mediaType == "tv") {
            api.discoverTv(
                page = page,
                withGenres = genreId?.toString(),
                firstAirDateYear = year,
                sortBy = sortBy
            )
        } else {
            api.discoverMovies(
                page = page,
                withGenres = genreId?.toString(),
                releaseDateYear = year,
                sortBy = sortBy
            )
        }
    }

    // Details
    suspend fun getMovieDetails(movieId: Long) = withContext(Dispatchers.IO) {
        api.getMovieDetails(movieId)
    }

    suspend fun getTvDetails(tvId: Long) = withContext(Dispatchers.IO) {
        api.getTvDetails(tvId)
    }

    suspend fun getTvSeasonDetails(tvId: Long, seasonNumber: Int) = withContext(Dispatchers.IO) {
        api.getTvSeasonDetails(tvId, seasonNumber)
    }

    // DB Operations
    suspend fun toggleFavorite(
        tmdbId: Long, mediaType: String, title: String, posterPath: String?, backdropPath: String?,
        voteAverage: Double, releaseDate: String?, overview: String?
    ): Unit = withContext(Dispatchers.IO) {
        // This is a read-then-write with no transaction in this method; the other metadata
        // parameters are used only when no row exists yet.
        val existing = mediaDao.getMediaItem(tmdbId)
        if (existing != null) {
            val updated = existing.copy(isFavorite = !existing.isFavorite)
            mediaDao.insertOrUpdate(updated)
            // All three flags are checked after the write, so a row that no list still holds is
            // written and then removed. Watch progress on such a row is lost with it.
            if (!updated.isFavorite && !updated.isWatchlist && !updated.isRecentlyWatched) {
                mediaDao.cleanOrphan(tmdbId)
            }
        } else {
            // Null releaseDate and overview are stored as empty strings, and only isFavorite is
            // set, so the new row appears in favorites alone.
            val newItem = MediaItemEntity(
                tmdbId = tmdbId,
                mediaType = mediaType,
                title = title,
                posterPath = posterPath,
                backdropPath = backdropPath,
                voteAverage = voteAverage,
                releaseDate = releaseDate ?: "",
                overview = overview ?: "",
                isFavorite = true
            )
            mediaDao.insertOrUpdate(newItem)
        }
    }

    suspend fun toggleWatchlist(
        tmdbId: Long, mediaType: String, title: String, posterPath: String?, backdropPath: String?,
        voteAverage: Double, releaseDate: String?, overview: String?
    ): Unit = withContext(Dispatchers.IO) {
        val existing = mediaDao.getMediaItem(tmdbId)
        if (existing != null) {
            val updated = existing.copy(isWatchlist = !existing.isWatchlist)
            mediaDao.insertOrUpdate(updated)
            if (!updated.isFavorite && !updated.isWatchlist && !updated.isRecentlyWatched) {
                mediaDao.cleanOrphan(tmdbId)
            }
        } else {
            // Mirrors toggleFavorite, with only isWatchlist set on a newly created row.
            val newItem = MediaItemEntity(
                tmdbId = tmdbId,
                mediaType = mediaType,
                title = title,
                posterPath = posterPath,
                backdropPath = backdropPath,
                voteAverage = voteAverage,
                releaseDate = releaseDate ?: "",
                overview = overview ?: "",
                isWatchlist = true
            )
            mediaDao.insertOrUpdate(newItem)
        }
    }

    suspend fun saveWatchProgress(
        tmdbId: Long, mediaType: String, title: String, posterPath: String?, backdropPath: String?,
        voteAverage: Double, releaseDate: String?, overview: String?,
        watchedDurationMs: Long, totalDurationMs: Long, selectedSource: String?,
        season: Int = 1, episode: Int = 1
    ): Unit = withContext(Dispatchers.IO) {
        // An existing row keeps its stored title, poster and other metadata; the passed values
        // fill only a new row. Favorite and watchlist flags are never changed here.
        val existing = mediaDao.getMediaItem(tmdbId)
        val item = existing?.copy(
            isRecentlyWatched = true,
            lastWatchedTimestamp = System.currentTimeMillis(),
            watchedDurationMs = watchedDurationMs,
            totalDurationMs = totalDurationMs,
            selectedSource = selectedSource ?: existing.selectedSource,
            lastWatchedSeason = season,
            lastWatchedEpisode = episode
        ) ?: MediaItemEntity(
            tmdbId = tmdbId,
            mediaType = mediaType,
            title = title,
            posterPath = posterPath,
            backdropPath = backdropPath,
            voteAverage = voteAverage,
            releaseDate = releaseDate ?: "",
            overview = overview ?: "",
            isRecentlyWatched = true,
            lastWatchedTimestamp = System.currentTimeMillis(),
            watchedDurationMs = watchedDurationMs,
            totalDurationMs = totalDurationMs,
            selectedSource = selectedSource ?: "Trailer HD",
            lastWatchedSeason = season,
            lastWatchedEpisode = episode
        )
        mediaDao.insertOrUpdate(item)
    }

    suspend fun removeFromHistory(tmdbId: Long): Unit = withContext(Dispatchers.IO) {
        // An id with no stored row is ignored.
        val existing = mediaDao.getMediaItem(tmdbId) ?: return@withContext
        // Only watchedDurationMs is reset; totalDurationMs, lastWatchedTimestamp, season and
        // episode stay on the row while a favorite or watchlist flag keeps it alive.
        val updated = existing.copy(isRecentlyWatched = false, watchedDurationMs = 0L)
        mediaDao.insertOrUpdate(updated)
        // isRecentlyWatched was just cleared, so only the two remaining flags decide whether the
        // row is kept.
        if (!updated.isFavorite && !updated.isWatchlist) {
            mediaDao.cleanOrphan(tmdbId)
        }
    }

    suspend fun addSearchQuery(query: String): Unit = withContext(Dispatchers.IO) {
        // The query is trimmed before it is stored; a blank one is not stored.
        addSearchQuery(query, this@MediaRepository)
        // Limit to recent 15 items
        mediaDao.deleteOldSearchHistory(15)
    }

    suspend fun deleteSearchQuery(query: String): Unit = withContext(Dispatchers.IO) {
        // The query is passed as given, without the trimming applied on insert, so callers should
        // pass the text in its stored form.
        mediaDao.deleteSearchQuery(query)
    }

    suspend fun clearSearchHistory(): Unit = withContext(Dispatchers.IO) {
        mediaDao.clearSearchHistory()
    }

    suspend fun deleteDownload(downloadId: Long): Unit = withContext(Dispatchers.IO) {
        // Takes the download's own id, not a tmdbId, so it removes one entry from
        // getDownloadsForMediaFlow rather than all downloads of a title.
        mediaDao.deleteDownload(downloadId)
    }
}
