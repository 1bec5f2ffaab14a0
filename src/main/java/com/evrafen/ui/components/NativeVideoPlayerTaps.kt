/*
 * Handles gestures on the video surface. A single tap toggles control visibility. When the screen
 * is unlocked, a double tap seeks ten seconds and sets the shared seek animation and feedback
 * state.
 */
package com.evrafen.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

suspend fun PointerInputScope.detectNativeVideoTaps(
    isScreenLocked: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    duration: MutableLongState,
    currentPosition: MutableLongState,
    showRightSeekAnim: MutableState<Boolean>,
    gestureFeedbackText: MutableState<String>,
    showLeftSeekAnim: MutableState<Boolean>,
    areControlsVisible: MutableState<Boolean>,
) {
    // The lock state is read only once per call, so a caller must restart detection after the lock
    // changes to switch modes.
    if (isScreenLocked.value) {
        detectTapGestures(onTap = { areControlsVisible.value = !areControlsVisible.value })
        return
    }

    detectTapGestures(
        // Double tap on the right half seeks forward 10s, on the left half back 10s
        onDoubleTap = { offset ->
            val isRightSide = offset.x > size.width / 2
            if (isRightSide) {
                // Clamped to the stored duration. For example, at 55s of a 60s video the seek
                // lands at 60s, not 65s.
                val newPos = (exoPlayer.currentPosition + 10000).coerceAtMost(duration.longValue)
                exoPlayer.seekTo(newPos)
                // Set right away so the shown position matches the seek target.
                currentPosition.longValue = newPos
                showRightSeekAnim.value = true
                gestureFeedbackText.value = "+10s"
            } else {
                // Clamped at zero, so a rewind from 4s goes to 0 rather than -6s.
                val newPos = (exoPlayer.currentPosition - 10000).coerceAtLeast(0L)
                exoPlayer.seekTo(newPos)
                currentPosition.longValue = newPos
                showLeftSeekAnim.value = true
                gestureFeedbackText.value = "-10s"
            }
        },
        onTap = { areControlsVisible.value = !areControlsVisible.value },
    )
}
