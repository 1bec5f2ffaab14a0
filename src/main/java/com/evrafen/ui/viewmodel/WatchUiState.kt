/*
 * Gathers into one immutable data class the state of a title's playback view: title details,
 * season and episode, trailer, player sources, embed and native streams, ad-block count,
 * extraction progress, sheet flags, errors, subscription status and offline mode.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.subscription.UserSubscriptionStatus

/**
 * Defaults describe the state before anything has loaded. Both loading flags start true, no
 * sources are listed, and selectedSource is a placeholder with an empty id whose name is a
 * fetching message. A new state comes from the generated copy.
 */
data class WatchUiState(
    val tmdbId: Long = 0,
    val mediaType: String = "movie",
    val title: String = "",
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val voteAverage: Double = 0.0,
    val releaseDate: String = "",
    val overview: String = "",
    val seasonNumber: Int = 1,
    val episodeNumber: Int = 1,
    val trailerKey: String? = null,
    val availableSources: List<PlayerSource> = emptyList(),
    val selectedSource: PlayerSource = PlayerSource(
        id = "",
        name = "Fetching Dynamic Servers...",
        description = ""
    ),

    val currentEmbedUrl: String = "",
    val activeNativeStream: ExtractedStream? = null,
    val isFullscreen: Boolean = false,
    val isLoading: Boolean = true,
    val isServersLoading: Boolean = true,
    val isExtracting: Boolean = false,
    val extractionStatus: String? = null,
    val blockedAdCount: Int = 0,
    val detectedStreams: List<ExtractedStream> = emptyList(),
    val isDownloadSheetOpen: Boolean = false,
    val isStreamPickerOpen: Boolean = false,
    val errorMessage: String? = null,
    val isSubscriptionRequired: Boolean = false,
    val initialSeekPositionMs: Long = 0L,
    val userStatus: UserSubscriptionStatus = UserSubscriptionStatus.NONE,
    val isOffline: Boolean = false,
    val masterRedirectUrl: String? = null
)
