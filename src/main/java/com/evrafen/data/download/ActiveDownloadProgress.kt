/*
 * Immutable snapshot of one download's state: its id, an optional TMDB title and episode, byte
 * counts, and done or failed flags with an error message.
 */
package com.evrafen.data.download

data class ActiveDownloadProgress(
    val downloadId: Long,
    /**
     * TMDB información (si la pasaste).
     */
    val tmdbId: Long = 0L,
    val mediaType: String = "movie",
    val seasonNumber: Int = 1,
    val episodeNumber: Int = 1,

    val title: String,
    val progressPercent: Int = 0,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = -1L,
    val isDone: Boolean = false,
    val isFailed: Boolean = false,
    val errorMessage: String? = null
)
