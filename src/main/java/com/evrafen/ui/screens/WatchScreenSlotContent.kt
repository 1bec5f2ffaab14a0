/*
 * Keeps the watch screen's icon and label slot content as composable lambdas, each stored once in
 * an object so every read returns the same lambda instance. Callers pass these values into slot
 * parameters of buttons and sheets instead of writing the lambdas inline. Nothing here holds
 * mutable state and no call order is needed; each lambda only emits one Icon or Text when invoked
 * inside a composition.
 */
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

import com.evrafen.ui.theme.LiveBadgeGreen
import com.evrafen.ui.theme.TextPrimary

internal object WatchScreenSlotContent {
    /**
     * The string argument is the icon's content description, which accessibility services read
     * aloud; the tint comes from the theme's TextPrimary like most entries here.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TextPrimary)
    }

    /**
     * Tinted a fixed white instead of TextPrimary, the only default-sized icon in this object that
     * skips the theme color.
     */
    internal val exitFullscreenIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FullscreenExit, "Exit Fullscreen", tint = Color.White)
    }

    internal val reloadPlayerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Reload Player", tint = TextPrimary)
    }

    internal val downloadOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FileDownload, "Download Options", tint = TextPrimary)
    }

    internal val nextEpisodeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronRight, "Next Episode", tint = TextPrimary)
    }

    internal val streamPickerCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", tint = TextPrimary)
    }

    /**
     * The RowScope receiver matches the content slot type of a Material3 Button, so this can be
     * passed straight in as a button's content; the price is part of the literal text.
     */
    internal val subscribeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Upgrade / Subscribe for ₹29", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * From here down every icon is pinned to 16.dp, smaller than the default size the icons above
     * use.
     */
    internal val downloadSheetCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", modifier = Modifier.size(16.dp), tint = TextPrimary)
    }

    internal val fastDownloadIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Download, "Fast Download", modifier = Modifier.size(16.dp), tint = Color.White)
    }

    /**
     * Tinted with LiveBadgeGreen rather than TextPrimary or white.
     */
    internal val saveToStorageIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FileDownload, "Save to Phone Storage", modifier = Modifier.size(16.dp), tint = LiveBadgeGreen)
    }

    internal val openExternalIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, "Open in External App", modifier = Modifier.size(16.dp), tint = TextPrimary)
    }

    internal val copyLinkIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, "Copy Link", modifier = Modifier.size(16.dp), tint = TextPrimary)
    }
}
