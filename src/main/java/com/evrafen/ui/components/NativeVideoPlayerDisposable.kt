/*
 * Reports where playback stopped when a Compose effect ends, then detaches the listener and
 * releases the player, which must not be used afterwards.
 */
package com.evrafen.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class NativeVideoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val onProgressUpdate: ((Long, Long) -> Unit)?,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        val lastPos = exoPlayer.currentPosition.coerceAtLeast(0L)
        val totalDur = exoPlayer.duration.coerceAtLeast(0L)
        // Negative values are clamped to 0 first, so an unknown duration or a position at the
        // start skips the report.
        if (lastPos > 0L && totalDur > 0L) onProgressUpdate?.invoke(lastPos, totalDur)
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
