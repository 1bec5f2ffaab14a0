/*
 * Supplies ready-built composable lambdas for a video player: a buffering spinner that runs inside
 * an AnimatedVisibility scope, plus one icon lambda per control. Each property is initialised once
 * with its object and holds no state, so callers can pass the same lambda wherever a slot is
 * expected. Icon sizes fall into three groups: 17dp for the control row, 28dp for the two seek
 * icons and 16dp for close.
 */
package com.evrafen.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.CinemaRedGlow
import com.evrafen.ui.theme.TextPrimary

/**
 * The capture-free slot content of [NativeVideoPlayer] (icons, buffering indicator), held as
 * single shared instances so no recomposition allocates them again.
 */
internal object NativeVideoPlayerSlotContent {

    // ── Buffering Indicator ──────────────────────────────────────────────────
    val bufferingIndicator: (@Composable AnimatedVisibilityScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f))
                .border(1.5.dp, CinemaRedGlow, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The 38dp spinner sits centred in the 64dp circle, leaving (64 - 38) / 2 = 13dp on
            // each side. Clipping comes before background and border, so the half-transparent
            // black fill and the 1.5dp glow ring both follow the circle rather than a square.
            CircularProgressIndicator(
                modifier = Modifier.size(38.dp),
                color = CinemaRed,
                strokeWidth = 3.5.dp
            )
        }
    }

    // ── Control Icons ────────────────────────────────────────────────────────
    val lockIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Filled.LockOpen,
            contentDescription = "Lock Screen",
            modifier = Modifier.size(17.dp),
            tint = Color.White
        )
    }

    /**
     * Uses the same 17dp size and white tint as the lock and aspect-ratio icons, so the three
     * control buttons look alike. The content description is the label accessibility services read
     * out.
     */
    val speedIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Speed,
            contentDescription = "Speed",
            modifier = Modifier.size(17.dp),
            tint = Color.White
        )
    }

    /**
     * Matches the other control icons in size and tint; only the vector and the spoken label
     * differ.
     */
    val aspectRatioIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Filled.AspectRatio,
            contentDescription = "Aspect Ratio",
            modifier = Modifier.size(17.dp),
            tint = Color.White
        )
    }

    // ── Seek Icons ───────────────────────────────────────────────────────────
    val replay10Icon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Replay10,
            contentDescription = "-10s",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }

    /**
     * Mirrors the replay icon at 28dp, larger than the 17dp control icons. Its "+10s" label pairs
     * with the "-10s" label for screen readers.
     */
    val forward10Icon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Forward10,
            contentDescription = "+10s",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }

    // ── Close Icon ───────────────────────────────────────────────────────────
    val closeIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Close",
            modifier = Modifier.size(16.dp),
            tint = TextPrimary
        )
    }
}
