package com.evrafen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrafen.ui.theme.LiveBadgeGreen as liveBadgeGreen
import com.evrafen.ui.theme.TextPrimary as textPrimary

/**
 * Holds capture-free composable lambdas as single shared instances, so callers pass the same
 * object on every recomposition instead of allocating a new one. None reads state, so each renders
 * the same wherever it is used.
 */
internal object ComposableSingletonsWatchScreenKt {
    /**
     * The second argument is the content description that accessibility services read. Keep it
     * non-null so icon-only buttons stay labelled.
     */
    internal val `lambda$-1648344602`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary)
    }

    internal val `lambda$1274884004`: @Composable () -> Unit = {
        Icon(Icons.Default.FullscreenExit, "Exit Fullscreen", tint = Color.White)
    }

    internal val `lambda$2023558717`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Reload Player", tint = textPrimary)
    }

    internal val `lambda$841230850`: @Composable () -> Unit = {
        Icon(Icons.Default.FileDownload, "Download Options", tint = textPrimary)
    }

    internal val `lambda$-253593964`: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronRight, "Next Episode", tint = textPrimary)
    }

    internal val `lambda$-295501628`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", tint = textPrimary)
    }

    /**
     * The RowScope receiver means this can only fill a slot whose content runs in a Row scope. The
     * price is fixed text here, not read from any value.
     */
    internal val `lambda$-275959198`: @Composable RowScope.() -> Unit = {
        Text("Upgrade / Subscribe for ₹29", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This and the icons below are fixed at 16.dp. The icons above keep Icon's default size.
     */
    internal val `lambda$526504522`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", modifier = Modifier.size(16.dp), tint = textPrimary)
    }

    internal val `lambda$-923255366`: @Composable () -> Unit = {
        Icon(Icons.Default.Download, "Fast Download", modifier = Modifier.size(16.dp), tint = Color.White)
    }

    internal val `lambda$-1432680527`: @Composable () -> Unit = {
        Icon(Icons.Default.FileDownload, "Save to Phone Storage", modifier = Modifier.size(16.dp), tint = liveBadgeGreen)
    }

    internal val `lambda$-2074994702`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, "Open in External App", modifier = Modifier.size(16.dp), tint = textPrimary)
    }

    internal val `lambda$1577658419`: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, "Copy Link", modifier = Modifier.size(16.dp), tint = textPrimary)
    }
}
