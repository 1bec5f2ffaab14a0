/*
 * Runs an update check and puts any update found into Compose state, or shows a toast when there
 * is none.
 */
package com.evrafen.ui.screens

import android.widget.Toast
import com.evrafen.data.update.SupabaseUpdateManager

internal suspend fun checkForAppUpdates(
    context: android.content.Context,
    isCheckingUpdate: androidx.compose.runtime.MutableState<Boolean>,
    availableUpdate: androidx.compose.runtime.MutableState<com.evrafen.data.update.SupabaseUpdateItem?>
) {
    val update = SupabaseUpdateManager.checkForUpdates(context, true)
    // The flag is cleared only after the suspend call returns, so the checking state covers the
    // whole request.
    isCheckingUpdate.value = false
    if (update != null) {
        availableUpdate.value = update
    } else {
        Toast.makeText(context, "Your app is up to date! ✨", Toast.LENGTH_SHORT).show()
    }
}
