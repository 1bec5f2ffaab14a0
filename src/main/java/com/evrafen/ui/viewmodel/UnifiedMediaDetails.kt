/*
 * Holds one flattened record of details for a movie or TV title, carrying genres, cast, an
 * optional trailer, and similar and recommended items.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.CastDto
import com.evrafen.data.model.GenreDto
import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.model.MovieDetailsDto
import com.evrafen.data.model.SeasonDto
import com.evrafen.data.model.TvDetailsDto
import com.evrafen.data.model.VideoDto

/**
 * The seasons list defaults to empty and both raw DTO fields default to null, so a caller can
 * leave them out; posterPath and backdropPath may be null, but posterUrl and backdropUrl may not.
 */
data class UnifiedMediaDetails(
    val id: Long,
    val mediaType: String,
    val title: String,
    val overview: String,
    val tagline: String,
    val posterUrl: String,
    val backdropUrl: String,
    val posterPath: String?,
    val backdropPath: String?,
    val voteAverage: Double,
    val voteCount: Int,
    val releaseDate: String,
    val displayYear: String,
    val runtimeFormatted: String,
    val status: String,
    val genres: List<GenreDto>,
    val cast: List<CastDto>,
    val trailer: VideoDto?,
    val similar: List<MediaItemDto>,
    val recommendations: List<MediaItemDto>,
    val seasons: List<SeasonDto> = emptyList(),
    val rawMovieDetails: MovieDetailsDto? = null,
    val rawTvDetails: TvDetailsDto? = null
)
