/*
 * Downloads and installs the APK of the update held in state.
 */
package com.evrafen.ui.screens

import com.evrafen.data.update.SupabaseUpdateManager

internal suspend fun downloadAndInstallUpdate(
    context: android.content.Context,
    availableUpdate: androidx.compose.runtime.MutableState<com.evrafen.data.update.SupabaseUpdateItem?>
) {
    // Throws when no update is set, so call this only after one is found.
    val apkUrl = availableUpdate.value!!.apkUrl
    SupabaseUpdateManager.downloadAndInstallApk(context, apkUrl)
}
