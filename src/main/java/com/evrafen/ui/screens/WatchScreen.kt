/*
 * Hosts playback of an extracted stream with its controls: a top bar, the player area, status and
 * retry, episode stepping, server and stream choices, and two bottom sheets. Every control reads
 * WatchUiState from the view model and calls back into it, and the screen itself only changes
 * window settings. Fullscreen is a state flag. Toggling it re-runs a window effect that locks
 * landscape and hides the system bars, drops the scroll and side content, and makes Back leave
 * fullscreen instead of the screen. The stream picker and download sheet are overlays in the outer
 * Box.
 */
package com.evrafen.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.evrafen.data.download.DownloadHelper
import com.evrafen.data.subscription.UserSubscriptionStatus
import com.evrafen.ui.components.NativeVideoPlayer
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.DarkSurface
import com.evrafen.ui.theme.GlassBorder
import com.evrafen.ui.theme.LiveBadgeGreen
import com.evrafen.ui.theme.TextMuted
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.ExtractedStream
import com.evrafen.ui.viewmodel.PlayerSource
import com.evrafen.ui.viewmodel.WatchUiState
import com.evrafen.ui.viewmodel.WatchViewModel

/**
 * LocalContext may be a ContextWrapper around the activity rather than the activity itself.
 * Wrappers are unwrapped through baseContext recursively until an Activity is found, and null is
 * returned when the chain ends without one.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * The watch screen: the native player (or the scrape status while no stream is found), the
 * servers, episodes, detected streams and the download sheet of [WatchViewModel].
 */
@Composable
fun WatchScreen(
    viewModel: WatchViewModel,
    onBack: () -> Unit,
    onShowSubscription: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // May be null, in which case the keep-awake flag and the window changes below are skipped.
    val activity = context.findActivity()

    // Keeps the screen awake while here; WatchScreenDisposable restores it on leaving.
    DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A DisposableEffect block must end with an onDispose result, which WatchScreenDisposable
        // builds from the activity and the view model.
        WatchScreenDisposable(activity, viewModel)
    }

    // Keyed on isFullscreen, so it runs on entry and again on every toggle, applying the mode just
    // entered.
    LaunchedEffect(state.isFullscreen) {
        // Without a window, as when no Activity was found, the layout still switches mode but
        // orientation and bars stay as they are.
        val window = activity?.window ?: return@LaunchedEffect
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (state.isFullscreen) {
            // Sensor landscape allows either landscape direction, and transient bars come back
            // briefly on a swipe and then hide again.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            // UNSPECIFIED hands orientation back to the system rather than restoring whatever was
            // set before fullscreen.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Back is intercepted only in fullscreen, where it exits fullscreen. Otherwise the normal back
    // handling leaves the screen.
    BackHandler(enabled = state.isFullscreen) { viewModel.toggleFullscreen() }

    Box(modifier = Modifier.fillMaxSize().background(DarkBackground)) {
        // The player keeps its place in the tree in both modes, so going fullscreen keeps playback.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (state.isFullscreen) Modifier else Modifier.verticalScroll(rememberScrollState()))
        ) {
            if (!state.isFullscreen) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack, content = WatchScreenSlotContent.backIcon)
                    Text(
                        state.title,
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Reload scrapes the current source again and passes the context to the view
                    // model.
                    IconButton(
                        onClick = { viewModel.rescrapeCurrentSource(context) },
                        content = WatchScreenSlotContent.reloadPlayerIcon
                    )
                    IconButton(
                        onClick = { viewModel.toggleDownloadSheet(true) },
                        content = WatchScreenSlotContent.downloadOptionsIcon
                    )
                }
            }

            // fillMaxSize works in fullscreen because the column drops its vertical scroll then,
            // giving a bounded height. Outside fullscreen the height follows the width at 16:9;
            // for example, 360dp wide gives 202.5dp tall.
            PlayerArea(
                state,
                viewModel,
                if (state.isFullscreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            )

            if (!state.isFullscreen) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    StatusSection(state, viewModel, context)

                    // Any status other than ACTIVE, PENDING included, shows the subscribe button.
                    if (state.userStatus != UserSubscriptionStatus.ACTIVE) {
                        Button(
                            onClick = onShowSubscription,
                            colors = ButtonDefaults.buttonColors(containerColor = CinemaRed),
                            content = WatchScreenSlotContent.subscribeButtonLabel
                        )
                    }

                    // Episode controls show only for TV, matched case-insensitively, so tv and TV
                    // both count.
                    if (state.mediaType.equals("tv", ignoreCase = true)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Season ${state.seasonNumber} · Episode ${state.episodeNumber}",
                                color = TextPrimary,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f)
                            )
                            // Keeps the season and asks for the next episode number with no upper
                            // bound checked on this side, so episode 8 requests 9.
                            IconButton(
                                onClick = { viewModel.changeEpisode(state.seasonNumber, state.episodeNumber + 1) },
                                content = WatchScreenSlotContent.nextEpisodeIcon
                            )
                        }
                    }

                    // The streams button appears only once at least one stream was detected, and
                    // shows how many.
                    if (state.detectedStreams.isNotEmpty()) {
                        OutlinedButton(onClick = { viewModel.toggleStreamPicker(true) }) {
                            Text("Streams (${state.detectedStreams.size})", color = TextPrimary)
                        }
                    }

                    // ServerList and StatusSection emit straight into this Column, so their
                    // children take its 12dp spacing.
                    ServerList(state, viewModel)

                    if (state.overview.isNotBlank()) {
                        Text(state.overview, color = TextSecondary, fontSize = 13.sp)
                    }
                }
            }
        }

        if (state.isFullscreen) {
            // Drawn after the column in the Box, so this exit button sits above the fullscreen
            // player at its top-left.
            IconButton(
                onClick = { viewModel.toggleFullscreen() },
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                content = WatchScreenSlotContent.exitFullscreenIcon
            )
        }

        // Both sheets can be open at once, and the download sheet is drawn later, so it covers the
        // stream picker.
        if (state.isStreamPickerOpen) {
            StreamPicker(state, viewModel, Modifier.align(Alignment.BottomCenter))
        }
        if (state.isDownloadSheetOpen) {
            DownloadSheet(state, viewModel, context, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun PlayerArea(state: WatchUiState, viewModel: WatchViewModel, modifier: Modifier) {
    val stream = state.activeNativeStream
    // Shows the player when a stream is active, a spinner while extracting or loading servers, and
    // otherwise an empty black box.
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        if (stream != null) {
            // Player events go straight to the view model: progress with position and duration,
            // load, and errors with their description.
            NativeVideoPlayer(
                stream = stream,
                modifier = Modifier.fillMaxSize(),
                initialPositionMs = state.initialSeekPositionMs,
                isFullscreen = state.isFullscreen,
                onToggleFullscreen = { viewModel.toggleFullscreen() },
                onProgressUpdate = { position, duration -> viewModel.updateWatchProgress(position, duration) },
                onPlayerLoaded = { viewModel.onPlayerLoaded() },
                onError = { description -> viewModel.onPlayerError(description) }
            )
        } else if (state.isExtracting || state.isServersLoading) {
            CircularProgressIndicator(color = CinemaRed)
        }
    }
}

@Composable
private fun StatusSection(state: WatchUiState, viewModel: WatchViewModel, context: Context) {
    val status = state.extractionStatus
    if (status != null) {
        Text(status, color = TextSecondary, fontSize = 13.sp)
    }
    state.errorMessage?.let { message ->
        Text(message, color = CinemaRed, fontSize = 13.sp)
    }
    // Retry is offered whenever nothing plays and nothing is being scraped, or the player failed.
    if (state.errorMessage != null || (state.activeNativeStream == null && !state.isExtracting && !state.isServersLoading)) {
        Button(
            onClick = { viewModel.rescrapeCurrentSource(context) },
            colors = ButtonDefaults.buttonColors(containerColor = CinemaRed)
        ) {
            Text("Retry Stream", color = Color.White)
        }
    }
}

@Composable
private fun ServerList(state: WatchUiState, viewModel: WatchViewModel) {
    Text("Servers", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    // While servers load, the currently selected source name is shown above the list.
    if (state.isServersLoading) {
        Text(state.selectedSource.name, color = TextMuted, fontSize = 12.sp)
    }
    state.availableSources.forEach { source: PlayerSource ->
        val isSelected = source.id == state.selectedSource.id
        // Selection is decided by id, so a source is marked Playing even if the list holds a
        // different object with the same id.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, if (isSelected) CinemaRed else GlassBorder, RoundedCornerShape(10.dp))
                .background(DarkSurface, RoundedCornerShape(10.dp))
                .clickable { viewModel.selectSource(source) }
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(source.name, color = TextPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (isSelected) {
                    Text("Playing", color = LiveBadgeGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Joins quality, speed and features with dots. For example, 1080p, Fast and features
            // Ads and HD give 1080p · Fast · Ads · HD, while an empty feature list leaves a
            // trailing dot.
            Text("${source.quality} · ${source.speedStatus} · ${source.features.joinToString(" · ")}", color = TextMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun StreamPicker(state: WatchUiState, viewModel: WatchViewModel, modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DarkSurface, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Select Stream", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(
                onClick = { viewModel.toggleStreamPicker(false) },
                content = WatchScreenSlotContent.streamPickerCloseIcon
            )
        }
        state.detectedStreams.forEach { stream: ExtractedStream ->
            val isActive = stream.url == state.activeNativeStream?.url
            // The active stream is matched by URL, so with no active stream none is highlighted.
            // Choosing one calls selectStreamForPlayback, and the picker is not closed here.
            Text(
                "${stream.quality} · ${stream.format}",
                color = if (isActive) CinemaRed else TextPrimary,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.selectStreamForPlayback(stream) }
                    .padding(vertical = 10.dp)
            )
        }
    }
}

@Composable
private fun DownloadSheet(state: WatchUiState, viewModel: WatchViewModel, context: Context, modifier: Modifier) {
    val stream = state.activeNativeStream
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DarkSurface, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Download", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(
                onClick = { viewModel.toggleDownloadSheet(false) },
                content = WatchScreenSlotContent.downloadSheetCloseIcon
            )
        }
        // Without an active stream the sheet shows no options, only the extraction status, or a
        // waiting message if there is none.
        if (stream == null) {
            Text(state.extractionStatus ?: "Waiting for the stream...", color = TextSecondary, fontSize = 13.sp)
        } else {
            Text("${stream.quality} · ${stream.format}", color = TextMuted, fontSize = 12.sp)
            // The first two options go through the view model with the context, and the last two
            // call DownloadHelper directly with the stream URL.
            DownloadOption("Fast Download", WatchScreenSlotContent.fastDownloadIcon) {
                viewModel.startDownload(context, stream)
            }
            DownloadOption("Save to Phone Storage", WatchScreenSlotContent.saveToStorageIcon) {
                viewModel.startSystemDownload(context, stream)
            }
            DownloadOption("Open in External App", WatchScreenSlotContent.openExternalIcon) {
                // The title and MIME type are passed along with the URL.
                DownloadHelper.openInExternalApp(context, stream.url, state.title, stream.mimeType)
            }
            DownloadOption("Copy Link", WatchScreenSlotContent.copyLinkIcon) {
                DownloadHelper.copyStreamLink(context, stream.url)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
private fun DownloadOption(label: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row, not just the label, takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, GlassBorder, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(modifier = Modifier.width(10.dp))
        Text(label, color = TextPrimary, fontSize = 13.sp)
    }
}
