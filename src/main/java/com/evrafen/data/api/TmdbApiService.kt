/*
 * Declares, as Retrofit suspend functions, every TMDB v3 request the app sends: paged lists, genre
 * lists, discover filters, searches and details. Each call returns the decoded JSON model directly
 * and throws on a failed request instead of returning an error value, so callers handle failures
 * with try or runCatching. The paged calls all share TmdbPaginatedResponse<MediaItemDto>, so
 * movies, series and people come back in one model.
 */
package com.evrafen.data.api

import com.evrafen.data.model.GenreListResponse
import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.model.MovieDetailsDto
import com.evrafen.data.model.TmdbPaginatedResponse
import com.evrafen.data.model.TvDetailsDto
import com.evrafen.data.model.TvSeasonDetailsDto
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * TMDB v3 calls the repository makes. The api_key query parameter is added by TmdbApiClient's
 * interceptor; a null query value is left out of the request.
 */
interface TmdbApiService {
    /**
     * Weekly trending list; page starts at 1, so getTrendingMovies(2) asks for
     * trending/movie/week?page=2. The other list calls below follow the same paging.
     */
    @GET("trending/movie/week")
    suspend fun getTrendingMovies(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    @GET("trending/tv/week")
    suspend fun getTrendingTv(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    @GET("movie/popular")
    suspend fun getPopularMovies(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    @GET("movie/top_rated")
    suspend fun getTopRatedMovies(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    @GET("movie/now_playing")
    suspend fun getNowPlayingMovies(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    @GET("movie/upcoming")
    suspend fun getUpcomingMovies(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    @GET("tv/popular")
    suspend fun getPopularTv(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    @GET("tv/top_rated")
    suspend fun getTopRatedTv(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    @GET("tv/on_the_air")
    suspend fun getOnTheAirTv(@Query("page") page: Int = 1): TmdbPaginatedResponse<MediaItemDto>

    /**
     * Genre id and name pairs, the ids that discoverMovies takes in withGenres.
     */
    @GET("genre/movie/list")
    suspend fun getMovieGenres(): GenreListResponse

    @GET("genre/tv/list")
    suspend fun getTvGenres(): GenreListResponse

    /**
     * withGenres, withOriginalLanguage and withWatchProviders take TMDB's lists: "|" means any of
     * them, "," all of them.
     */
    @GET("discover/movie")
    suspend fun discoverMovies(
        @Query("page") page: Int = 1,
        @Query("with_genres") withGenres: String? = null,
        @Query("sort_by") sortBy: String = "popularity.desc",
        @Query("with_original_language") withOriginalLanguage: String? = null,
        @Query("with_origin_country") withOriginCountry: String? = null,
        @Query("with_watch_providers") withWatchProviders: String? = null,
        @Query("watch_region") watchRegion: String? = null,
        @Query("primary_release_year") releaseDateYear: String? = null
    ): TmdbPaginatedResponse<MediaItemDto>

    /**
     * Same filters as discoverMovies, except that the year filter is first_air_date_year rather
     * than primary_release_year.
     */
    @GET("discover/tv")
    suspend fun discoverTv(
        @Query("page") page: Int = 1,
        @Query("with_genres") withGenres: String? = null,
        @Query("sort_by") sortBy: String = "popularity.desc",
        @Query("with_original_language") withOriginalLanguage: String? = null,
        @Query("with_origin_country") withOriginCountry: String? = null,
        @Query("with_watch_providers") withWatchProviders: String? = null,
        @Query("watch_region") watchRegion: String? = null,
        @Query("first_air_date_year") firstAirDateYear: String? = null
    ): TmdbPaginatedResponse<MediaItemDto>

    /** Movies, series and people in one list; each result carries its media_type. */
    @GET("search/multi")
    suspend fun searchMulti(
        @Query("query") query: String,
        @Query("page") page: Int = 1
    ): TmdbPaginatedResponse<MediaItemDto>

    /**
     * The year parameter goes out as TMDB's year filter, and only when it is not null.
     */
    @GET("search/movie")
    suspend fun searchMovies(
        @Query("query") query: String,
        @Query("page") page: Int = 1,
        @Query("year") year: String? = null
    ): TmdbPaginatedResponse<MediaItemDto>

    /**
     * The Kotlin parameter is named year but is sent as first_air_date_year, the series
     * counterpart of searchMovies' year.
     */
    @GET("search/tv")
    suspend fun searchTv(
        @Query("query") query: String,
        @Query("page") page: Int = 1,
        @Query("first_air_date_year") year: String? = null
    ): TmdbPaginatedResponse<MediaItemDto>

    /**
     * People are decoded into MediaItemDto as well, so callers read them through the same model as
     * movies and series.
     */
    @GET("search/person")
    suspend fun searchPerson(
        @Query("query") query: String,
        @Query("page") page: Int = 1
    ): TmdbPaginatedResponse<MediaItemDto>

    /** Credits, videos, similar and recommendations come in the same response. */
    @GET("movie/{movie_id}")
    suspend fun getMovieDetails(
        @Path("movie_id") movieId: Long,
        @Query("append_to_response") appendToResponse: String = "credits,videos,similar,recommendations"
    ): MovieDetailsDto

    /**
     * Series details with the same four appended parts as getMovieDetails, all in one response.
     */
    @GET("tv/{tv_id}")
    suspend fun getTvDetails(
        @Path("tv_id") tvId: Long,
        @Query("append_to_response") appendToResponse: String = "credits,videos,similar,recommendations"
    ): TvDetailsDto

    /**
     * Episodes of one season of one series; both ids go into the path, not the query.
     */
    @GET("tv/{tv_id}/season/{season_number}")
    suspend fun getTvSeasonDetails(
        @Path("tv_id") tvId: Long,
        @Path("season_number") seasonNumber: Int
    ): TvSeasonDetailsDto
}
