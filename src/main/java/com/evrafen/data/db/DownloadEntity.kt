/*
 * Room row for one saved download of a movie or episode, with its stream, status, local file,
 * subtitles and size stored as plain columns.
 */
package com.evrafen.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evrafen.data.api.TmdbImageUtils

/**
 * New rows start with id 0 so Room assigns the key; status defaults to "DOWNLOADING" and timestamp
 * to construction time.
 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tmdbId: Long,
    val mediaType: String,
    val title: String,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val seasonNumber: Int = 1,
    val episodeNumber: Int = 1,
    val streamUrl: String,
    val mimeType: String = "video/mp4",
    val qualityLabel: String = "Direct HD Video",
    val downloadManagerId: Long = -1L,
    val downloadStatus: String = "DOWNLOADING",
    val filePath: String? = null,
    val fileSizeFormatted: String? = null,
    val subtitlePath: String? = null,
    val subtitlesJson: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Computed from posterPath on every read; having no backing field, it is not stored.
     */
    val posterUrl: String get() = TmdbImageUtils.getPosterUrl(posterPath)
}
