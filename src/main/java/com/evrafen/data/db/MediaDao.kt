/*
 * Room data-access interface for three tables: media_items, search_history and downloads. List
 * queries return Flows that re-emit when their table changes, while writes and one-off lookups are
 * suspend functions. The media_items rows carry separate flags, and cleanOrphan deletes a row only
 * once every flag and progress value is cleared.
 */
package com.evrafen.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MediaDao {
    /**
     * Shows at most the 15 watched items, most recently updated first.
     */
    @Query("SELECT * FROM media_items WHERE isWatched = 1 ORDER BY timestampUpdated DESC LIMIT 15")
    fun getRecentlyWatched(): Flow<List<MediaItemEntity>>

    @Query("SELECT * FROM media_items WHERE isFavorite = 1 ORDER BY timestampUpdated DESC")
    fun getFavorites(): Flow<List<MediaItemEntity>>

    @Query("SELECT * FROM media_items WHERE isInWatchlist = 1 ORDER BY timestampUpdated DESC")
    fun getWatchlist(): Flow<List<MediaItemEntity>>

    /**
     * Any item with a nonzero last-watched time counts, capped at 20 and ordered by update time,
     * not by lastWatchedTimestamp.
     */
    @Query("SELECT * FROM media_items WHERE lastWatchedTimestamp > 0 ORDER BY timestampUpdated DESC LIMIT 20")
    fun getContinueWatching(): Flow<List<MediaItemEntity>>

    /**
     * Returns null when no row has this tmdbId.
     */
    @Query("SELECT * FROM media_items WHERE tmdbId = :tmdbId LIMIT 1")
    suspend fun getMediaItem(tmdbId: Long): MediaItemEntity?

    @Query("SELECT * FROM media_items WHERE tmdbId = :tmdbId")
    fun getMediaItemFlow(tmdbId: Long): Flow<MediaItemEntity?>

    /**
     * With REPLACE, SQLite deletes a conflicting row and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(item: MediaItemEntity)

    /**
     * Matches the row by primary key and rewrites every column; an unmatched key changes nothing.
     */
    @Update
    suspend fun update(item: MediaItemEntity)

    // Deletes the row once it is no longer favorite, in the watchlist, downloaded or watched
    @Query("""
        DELETE FROM media_items 
        WHERE tmdbId = :tmdbId 
        AND isFavorite = 0 
        AND isInWatchlist = 0 
        AND downloadPath = '' 
        AND isWatched = 0 
        AND lastPositionMs = 0
    """)
    /**
     * Besides the listed flags, lastPositionMs must also be 0, so a partly watched item is kept;
     * no match deletes nothing.
     */
    suspend fun cleanOrphan(tmdbId: Long)

    // Search History
    @Query("SELECT * FROM search_history ORDER BY createdAt DESC LIMIT 15")
    fun getSearchHistory(): Flow<List<SearchHistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSearchQuery(search: SearchHistoryEntity)

    /**
     * Removes every row whose text equals the query exactly.
     */
    @Query("DELETE FROM search_history WHERE query = :query")
    suspend fun deleteSearchQuery(query: String)

    @Query("DELETE FROM search_history")
    suspend fun clearSearchHistory()

    /**
     * Keeps the newest [limit] rows by timestamp and deletes the rest.
     */
    @Query("DELETE FROM search_history WHERE id NOT IN (SELECT id FROM search_history ORDER BY timestamp DESC, id DESC LIMIT :limit)")
    suspend fun deleteOldSearchHistory(limit: Int)

    // Downloads History
    @Query("SELECT * FROM downloads ORDER BY timestamp DESC")
    fun getAllDownloads(): Flow<List<DownloadEntity>>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM downloads WHERE id = :downloadId")
    suspend fun getDownloadById(downloadId: Long): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE tmdbId = :tmdbId ORDER BY timestamp DESC")
    fun getDownloadsForMedia(tmdbId: Long): Flow<List<DownloadEntity>>

    /**
     * Returns the row id; for a default id 0 this is the newly generated key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(download: DownloadEntity): Long

    /**
     * Changes only status and file path, leaving subtitles and size as they were.
     */
    @Query("UPDATE downloads SET downloadStatus = :status, filePath = :filePath WHERE id = :downloadId")
    suspend fun updateDownloadStatus(downloadId: Long, status: String, filePath: String?)

    /**
     * Both subtitle columns are always overwritten; a null writes NULL.
     */
    @Query("UPDATE downloads SET downloadStatus = :status, filePath = :filePath, subtitlePath = :subtitlePath, subtitlesJson = :subtitlesJson WHERE id = :downloadId")
    suspend fun updateDownloadCompleted(downloadId: Long, status: String, filePath: String?, subtitlePath: String?, subtitlesJson: String?)

    /**
     * Stores the size as ready-formatted text.
     */
    @Query("UPDATE downloads SET fileSizeFormatted = :fileSize WHERE id = :downloadId")
    suspend fun updateDownloadFileSize(downloadId: Long, fileSize: String)

    /**
     * Overwrites all columns of the row with the same id.
     */
    @Update
    suspend fun updateDownload(download: DownloadEntity)

    @Query("DELETE FROM downloads WHERE id = :downloadId")
    suspend fun deleteDownload(downloadId: Long)

    /**
     * Removes every download linked to this tmdbId in one statement.
     */
    @Query("DELETE FROM downloads WHERE tmdbId = :tmdbId")
    suspend fun deleteDownloadsForMedia(tmdbId: Long)
}
