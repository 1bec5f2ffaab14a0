/*
 * Undoes the watch screen's window changes and stops scraping when a Compose disposable effect is
 * disposed.
 */
package com.evrafen.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.evrafen.ui.viewmodel.WatchViewModel

class WatchScreenDisposable(
    private val activity: Activity?,
    private val viewModel: WatchViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // Restore orientation and system bars
        try {
            // With a null activity the window steps are skipped and only stopScraping runs.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            val window = activity?.window
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.show(WindowInsetsCompat.Type.systemBars())
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            // This runs last, so an exception from the window calls above skips it; all errors are
            // swallowed.
            viewModel.stopScraping()
        } catch (_: Throwable) {}
    }
}
