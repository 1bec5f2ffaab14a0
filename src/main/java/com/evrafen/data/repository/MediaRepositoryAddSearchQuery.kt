/*
 * Saves a non-blank search query, trimmed and stamped with the current epoch milliseconds, through
 * the media DAO.
 */
package com.evrafen.data.repository

import com.evrafen.data.db.SearchHistoryEntity

internal suspend fun addSearchQuery(query: String, repository: MediaRepository) {
    if (query.isNotBlank()) {
        repository.mediaDao.insertSearchQuery(
            SearchHistoryEntity(query = query.trim(), timestamp = System.currentTimeMillis())
        )
    }
}
