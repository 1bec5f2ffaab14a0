/*
 * Builds WatchViewModel instances for ViewModelProvider, passing on the title, artwork, rating,
 * episode and local-file arguments it captured at construction. The last three arguments default
 * to no auto-download and no local media or subtitle paths.
 */
package com.evrafen.ui.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class WatchViewModelFactory(
    private val application: Application,
    private val tmdbId: Long,
    private val mediaType: String,
    private val title: String,
    private val posterPath: String?,
    private val backdropPath: String?,
    private val voteAverage: Double,
    private val releaseDate: String,
    private val overview: String,
    private val season: Int,
    private val episode: Int,
    private val trailerKey: String?,
    private val autoDownload: Boolean = false,
    private val localFilePath: String? = null,
    private val localSubtitlePath: String? = null
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that WatchViewModel cannot be assigned to is rejected with an
        // IllegalArgumentException rather than cast.
        if (modelClass.isAssignableFrom(WatchViewModel::class.java)) {
            return WatchViewModel(
                application, tmdbId, mediaType, title, posterPath, backdropPath, voteAverage,
                releaseDate, overview, season, episode, trailerKey, autoDownload, localFilePath, localSubtitlePath
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
