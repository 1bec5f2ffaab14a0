/*
 * Asks SupabaseNoticeManager for active notices using the view model's Application, and yields an
 * empty list if anything is thrown.
 */
package com.evrafen.ui.viewmodel

import android.app.Application
import com.evrafen.data.notice.SupabaseNoticeItem
import com.evrafen.data.notice.SupabaseNoticeManager

internal suspend fun HomeViewModel.fetchActiveNotices(): List<SupabaseNoticeItem> {
    return try {
        SupabaseNoticeManager.getActiveNotices(getApplication<Application>())
    } catch (e: Throwable) {
        emptyList()
    }
}
