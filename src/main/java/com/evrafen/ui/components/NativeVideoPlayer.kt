/*
 * Plays an ExtractedStream in a media3 ExoPlayer and draws its own controls in Compose. The
 * stream's headers are filtered and fed to an HTTP data source, and its subtitles are loaded to
 * local configurations and attached to the media item. That item becomes a media source the player
 * prepares and plays. Per-stream state objects are shared with a listener that fills in buffering,
 * duration, errors and track lists. The overlay, the gesture layer and the settings sheet read and
 * write the same state. The internal helpers at the bottom take the stream fields separately, so
 * other callers can build sources the same way.
 */
package com.evrafen.ui.components

import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.viewmodel.ExtractedStream
import com.evrafen.ui.viewmodel.SubtitleTrackData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * This desktop browser user-agent string is sent only when the stream's headers carry no
 * User-Agent of their own.
 */
private const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

/** Progress is reported to the caller at most this often while playing. */
private const val PROGRESS_SAVE_INTERVAL_MS = 10_000L

/**
 * Native ExoPlayer in a PlayerView, built from an [ExtractedStream] with its headers and subtitles.
 * Controls are drawn in Compose over the view; the view's own controller is off.
 */
@Composable
fun NativeVideoPlayer(
    stream: ExtractedStream,
    modifier: Modifier = Modifier,
    initialPositionMs: Long = 0L,
    isFullscreen: Boolean = false,
    onToggleFullscreen: (() -> Unit)? = null,
    onProgressUpdate: ((Long, Long) -> Unit)? = null,
    onPlaybackEnded: (() -> Unit)? = null,
    onPlayerLoaded: (() -> Unit)? = null,
    onError: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    // This scope belongs to this composition; subtitle switches started from a click run in it and
    // are cancelled when the player leaves the screen.
    val scope = rememberCoroutineScope()

    // One player per stream URL: a new stream (fallback, server switch) gets a fresh player, while
    // subtitles merged into the same stream keep the running one. A resume point that arrives after
    // the player was built (a saved file plays at once) builds it again, so it seeks there.
    val exoPlayer = remember(stream.url, initialPositionMs) { ExoPlayer.Builder(context).build() }

    // Everything keyed on stream.url starts over for a new stream: buffering shown, duration and
    // position at zero, no error, no retries used, no tracks known.
    val isBuffering = remember(stream.url) { mutableStateOf(true) }
    val duration = remember(stream.url) { mutableLongStateOf(0L) }
    val currentPosition = remember(stream.url) { mutableLongStateOf(0L) }
    val playbackError = remember(stream.url) { mutableStateOf<String?>(null) }
    val hasSeekedInitial = remember(stream.url) { mutableStateOf(false) }
    val isPlaying = remember(stream.url) { mutableStateOf(false) }
    val hasRetriedWithFallbackMime = remember(stream.url) { mutableStateOf(false) }
    val hasRetried403 = remember(stream.url) { mutableStateOf(false) }
    val availableVideoTracks = remember(stream.url) { mutableStateOf<List<PlayerTrackOption>>(emptyList()) }
    val availableAudioTracks = remember(stream.url) { mutableStateOf<List<PlayerTrackOption>>(emptyList()) }
    val availableSubtitleTracks = remember(stream.url) { mutableStateOf<List<PlayerTrackOption>>(emptyList()) }
    // This has no key, so a subtitles-off choice survives a stream change.
    val isSubtitlesEnabled = remember { mutableStateOf(true) }

    // These overlay settings have no key either, so lock, visibility, resize mode and chosen speed
    // survive a stream change.
    val isScreenLocked = remember { mutableStateOf(false) }
    val areControlsVisible = remember { mutableStateOf(true) }
    val showRightSeekAnim = remember { mutableStateOf(false) }
    val showLeftSeekAnim = remember { mutableStateOf(false) }
    val gestureFeedbackText = remember { mutableStateOf("") }
    val isSettingsSheetOpen = remember { mutableStateOf(false) }
    val resizeMode = remember { mutableStateOf(ResizeMode.FIT) }
    val playbackSpeed = remember { mutableStateOf(1f) }

    // The listener is built once per player and captures the stream and callbacks as they were at
    // that moment.
    val listener = remember(exoPlayer) {
        NativeVideoPlayerListener(
            exoPlayer = exoPlayer,
            initialPositionMs = initialPositionMs,
            onPlaybackEnded = onPlaybackEnded,
            isBufferingState = isBuffering,
            durationState = duration,
            playbackErrorState = playbackError,
            hasSeekedInitialState = hasSeekedInitial,
            isPlayingState = isPlaying,
            stream = stream,
            context = context,
            onError = onError,
            hasRetriedWithFallbackMimeState = hasRetriedWithFallbackMime,
            hasRetried403State = hasRetried403,
            availableVideoTracksState = availableVideoTracks,
            availableAudioTracksState = availableAudioTracks,
            availableSubtitleTracksState = availableSubtitleTracks,
            isSubtitlesEnabledState = isSubtitlesEnabled
        )
    }

    // The result of NativeVideoPlayerDisposable is what DisposableEffect runs when exoPlayer is
    // replaced or the composable leaves. It receives the progress callback and the listener.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        NativeVideoPlayerDisposable(exoPlayer, onProgressUpdate, listener)
    }

    // Subtitles are fetched to local files first, then the source is prepared with them.
    LaunchedEffect(exoPlayer) {
        // Subtitle loading may touch files or the network, so it runs on the IO dispatcher before
        // the source is built.
        val localConfigs = withContext(Dispatchers.IO) { loadLocalConfigs(stream, context) }
        // Headers are filtered first, so connection-managed ones such as Range never reach the
        // data source.
        val dataSourceFactory = createDataSourceFactory(context, sanitizeHeaders(stream.headers))
        val mediaItem = buildMediaItem(stream.url, stream.format, stream.mimeType, localConfigs)
        exoPlayer.setMediaSource(createMediaSource(mediaItem, dataSourceFactory, stream.url, stream.format, stream.mimeType))
        exoPlayer.prepare()
        // With playWhenReady set, playback starts as soon as the player is ready, with no user
        // action.
        exoPlayer.playWhenReady = true
    }

    // This fires again on every change of either key while the condition holds. onPlayerLoaded
    // must therefore tolerate several calls.
    LaunchedEffect(isPlaying.value, duration.longValue) {
        if (isPlaying.value || duration.longValue > 0L) onPlayerLoaded?.invoke()
    }

    // Position ticks while playing; progress goes to the caller every PROGRESS_SAVE_INTERVAL_MS.
    LaunchedEffect(exoPlayer, isPlaying.value) {
        // ExoPlayer reports an unknown duration or position as a negative value, hence the clamps
        // to zero. sinceSave restarts whenever the effect restarts: after 7 s of play, a pause and
        // a resume, the next report comes 10 s after the resume.
        var sinceSave = 0L
        while (isPlaying.value) {
            delay(1000L)
            currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
            duration.longValue = exoPlayer.duration.coerceAtLeast(0L)
            sinceSave += 1000L
            if (sinceSave >= PROGRESS_SAVE_INTERVAL_MS) {
                sinceSave = 0L
                onProgressUpdate?.invoke(currentPosition.longValue, duration.longValue)
            }
        }
    }

    // Controls hide 4 s after they are shown, only while playing. A change in either key restarts
    // the wait, and when paused they stay up.
    LaunchedEffect(areControlsVisible.value, isPlaying.value) {
        if (areControlsVisible.value && isPlaying.value) {
            delay(4000L)
            areControlsVisible.value = false
        }
    }

    // Any new non-empty message restarts the 1.2 s timer, which then clears both seek markers.
    // Setting the same text again changes no state, so the timer is not restarted.
    LaunchedEffect(gestureFeedbackText.value) {
        if (gestureFeedbackText.value.isNotEmpty()) {
            delay(1200L)
            gestureFeedbackText.value = ""
            showLeftSeekAnim.value = false
            showRightSeekAnim.value = false
        }
    }

    // Children are drawn in order: video, gesture layer, buffering indicator, feedback text,
    // error, controls, and then the settings sheet on top.
    Box(modifier = modifier.background(Color.Black)) {
        // factory runs once per view. update puts a rebuilt player into the existing view and
        // applies the current resize mode.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // The view's built-in controller is off, because the Compose overlay below
                    // provides all the controls.
                    useController = false
                    player = exoPlayer
                }
            },
            update = { view ->
                view.player = exoPlayer
                view.resizeMode = resizeMode.value.modeInt
            },
            modifier = Modifier.fillMaxSize()
        )

        // Keying pointerInput on the player and the lock flag restarts tap detection, so the
        // detector sees the current player and lock state.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(exoPlayer, isScreenLocked.value) {
                    detectNativeVideoTaps(
                        isScreenLocked, exoPlayer, duration, currentPosition, showRightSeekAnim,
                        gestureFeedbackText, showLeftSeekAnim, areControlsVisible
                    )
                }
        )

        // The spinner is hidden while an error is shown, even if the player still reports
        // buffering.
        AnimatedVisibility(
            visible = isBuffering.value && playbackError.value == null,
            modifier = Modifier.align(Alignment.Center),
            content = NativeVideoPlayerSlotContent.bufferingIndicator
        )

        if (gestureFeedbackText.value.isNotEmpty()) {
            // The message sits at the start edge after a left seek, at the end edge after a right
            // seek, and at the top centre otherwise.
            Text(
                gestureFeedbackText.value,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(if (showLeftSeekAnim.value) Alignment.CenterStart else if (showRightSeekAnim.value) Alignment.CenterEnd else Alignment.TopCenter)
                    .padding(24.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }

        playbackError.value?.let { message ->
            Text(
                "Playback error: $message",
                color = TextPrimary,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.Center).padding(16.dp)
            )
        }

        if (areControlsVisible.value) {
            // While locked, the unlock button is the only control drawn.
            if (isScreenLocked.value) {
                IconButton(
                    onClick = { isScreenLocked.value = false },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                ) {
                    Icon(Icons.Filled.Lock, "Unlock Screen", tint = Color.White)
                }
            } else {
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { isScreenLocked.value = true }, content = NativeVideoPlayerSlotContent.lockIcon)
                    // Cycles through the listed speeds and wraps around: 1x goes to 1.25x, and 2x
                    // goes back to 0.5x. A speed not in the list gives index -1, so the next one
                    // is 0.5x.
                    IconButton(onClick = {
                        val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
                        val next = speeds[(speeds.indexOf(playbackSpeed.value) + 1) % speeds.size]
                        playbackSpeed.value = next
                        exoPlayer.setPlaybackSpeed(next)
                        gestureFeedbackText.value = "Speed ${next}x"
                    }, content = NativeVideoPlayerSlotContent.speedIcon)
                    // Steps to the next ResizeMode in declaration order, wrapping from the last
                    // back to the first. The new label shows as feedback.
                    IconButton(onClick = {
                        val modes = ResizeMode.entries
                        resizeMode.value = modes[(resizeMode.value.ordinal + 1) % modes.size]
                        gestureFeedbackText.value = resizeMode.value.label
                    }, content = NativeVideoPlayerSlotContent.aspectRatioIcon)
                    IconButton(onClick = { isSettingsSheetOpen.value = true }) {
                        Icon(Icons.Filled.ClosedCaption, "Subtitles and Quality", tint = Color.White)
                    }
                    // In fullscreen the screen around the player offers the way back.
                    if (onToggleFullscreen != null && !isFullscreen) {
                        IconButton(onClick = onToggleFullscreen) {
                            Icon(Icons.Filled.Fullscreen, "Fullscreen", tint = Color.White)
                        }
                    }
                }

                Row(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Jumps back 10 seconds, but never before the start.
                    IconButton(onClick = {
                        exoPlayer.seekTo((exoPlayer.currentPosition - 10000).coerceAtLeast(0L))
                    }, content = NativeVideoPlayerSlotContent.replay10Icon)
                    // This reads the player's own isPlaying, not the state copy, which only
                    // changes when the listener updates it.
                    IconButton(onClick = {
                        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                    }) {
                        Icon(
                            if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            if (isPlaying.value) "Pause" else "Play",
                            tint = Color.White
                        )
                    }
                    // Jumps forward 10 seconds, clamped to the duration once it is known; while
                    // the duration is zero, the target is used as it is.
                    IconButton(onClick = {
                        val target = exoPlayer.currentPosition + 10000
                        exoPlayer.seekTo(if (duration.longValue > 0L) target.coerceAtMost(duration.longValue) else target)
                    }, content = NativeVideoPlayerSlotContent.forward10Icon)
                }

                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(formatPlayerTime(currentPosition.longValue), color = Color.White, fontSize = 11.sp)
                    // The slider works in fractions of the duration: 30 minutes into 2 hours shows
                    // 0.25. Dragging to 0.5 of 7_200_000 ms seeks to 3_600_000, and every drag
                    // event issues its own seek. The position state is set at once so the thumb
                    // does not snap back before the next one-second tick.
                    Slider(
                        value = if (duration.longValue > 0L) currentPosition.longValue.toFloat() / duration.longValue else 0f,
                        onValueChange = { fraction ->
                            if (duration.longValue > 0L) {
                                val target = (fraction * duration.longValue).toLong()
                                currentPosition.longValue = target
                                exoPlayer.seekTo(target)
                            }
                        },
                        colors = SliderDefaults.colors(thumbColor = CinemaRed, activeTrackColor = CinemaRed),
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                    )
                    Text(formatPlayerTime(duration.longValue), color = Color.White, fontSize = 11.sp)
                }
            }
        }

        if (isSettingsSheetOpen.value) {
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(260.dp)
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.9f))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Subtitles", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = { isSettingsSheetOpen.value = false }, content = NativeVideoPlayerSlotContent.closeIcon)
                }
                // "Off" turns every text track off through the track selection parameters. It also
                // records the choice, so no subtitle row shows as selected.
                PlayerOptionRow("Off", !isSubtitlesEnabled.value) {
                    isSubtitlesEnabled.value = false
                    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                    gestureFeedbackText.value = "Subtitles: Off"
                    isSettingsSheetOpen.value = false
                }
                // A row counts as selected only when the listener reports a selected text track
                // whose name equals this subtitle's label, so the two names must match.
                stream.subtitles.forEach { sub: SubtitleTrackData ->
                    val selected = isSubtitlesEnabled.value && availableSubtitleTracks.value.any { it.isSelected && it.name == sub.label }
                    PlayerOptionRow(sub.label, selected) {
                        isSubtitlesEnabled.value = true
                        // applySubtitleTrack suspends, so it runs in the composition scope instead
                        // of blocking the click.
                        scope.launch {
                            applySubtitleTrack(stream, context, exoPlayer, sub, gestureFeedbackText, isSettingsSheetOpen)
                        }
                    }
                }
                // The Quality and Audio sections appear only when there is a real choice, that is
                // more than one track.
                if (availableVideoTracks.value.size > 1) {
                    Text("Quality", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                    availableVideoTracks.value.forEach { track ->
                        PlayerOptionRow(track.name, track.isSelected) {
                            selectPlayerTrack(exoPlayer, track, C.TRACK_TYPE_VIDEO)
                            gestureFeedbackText.value = track.name
                            isSettingsSheetOpen.value = false
                        }
                    }
                }
                if (availableAudioTracks.value.size > 1) {
                    Text("Audio", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                    availableAudioTracks.value.forEach { track ->
                        PlayerOptionRow(track.name, track.isSelected) {
                            selectPlayerTrack(exoPlayer, track, C.TRACK_TYPE_AUDIO)
                            gestureFeedbackText.value = track.name
                            isSettingsSheetOpen.value = false
                        }
                    }
                }
            }
        }
    }
}

/**
 * The selected row is marked with a check mark and drawn in CinemaRed; the whole width of the row
 * is clickable.
 */
@Composable
private fun PlayerOptionRow(label: String, isSelected: Boolean, onClick: () -> Unit) {
    Text(
        text = if (isSelected) "✓ $label" else label,
        color = if (isSelected) CinemaRed else Color.White,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp)
    )
}

/**
 * Earlier overrides of this track type are removed first, then playback is pinned to the chosen
 * track index within its group.
 */
private fun selectPlayerTrack(exoPlayer: ExoPlayer, track: PlayerTrackOption, trackType: Int) {
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .clearOverridesOfType(trackType)
        .setOverrideForType(TrackSelectionOverride(track.trackGroup, listOf(track.trackIndex)))
        .build()
}

/**
 * Uses hours only when needed: 3_725_000 ms gives "1:02:05", and 65_000 ms gives "01:05".
 */
private fun formatPlayerTime(ms: Long): String {
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
}

/**
 * Keeps the headers an HTTP data source may send: blank names or values, and headers the
 * connection manages itself (Host, Range, Content-Length, Connection, Accept-Encoding), are dropped.
 */
internal fun sanitizeHeaders(headers: Map<String, String>): Map<String, String> {
    // The comparison is made on the lowercased key, so "Range" and "RANGE" are dropped alike.
    val managed = setOf("host", "range", "content-length", "connection", "accept-encoding")
    return headers.filter { (key, value) ->
        key.isNotBlank() && value.isNotBlank() && key.lowercase() !in managed
    }
}

/**
 * HTTP(S) through DefaultHttpDataSource with [headers] sent on every request (User-Agent as the
 * agent itself); file and content URIs through DefaultDataSource.
 */
internal fun createDataSourceFactory(context: Context, headers: Map<String, String>): DataSource.Factory {
    // The User-Agent lookup ignores case. That header is then left out of the default request
    // properties, so it is sent once, as the agent itself.
    val userAgent = headers.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.value ?: DEFAULT_USER_AGENT
    // Cross-protocol redirects let an http URL redirect to https and back. Connect and read each
    // time out after 15 seconds.
    val httpFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(15_000)
        .setDefaultRequestProperties(headers.filterKeys { !it.equals("User-Agent", ignoreCase = true) })
    // DefaultDataSource sends http and https URIs to httpFactory and handles file, asset and
    // content URIs itself.
    return DefaultDataSource.Factory(context, httpFactory)
}

/** HLS by MIME type, format label or a .m3u8 URL. */
internal fun isHlsStream(streamUrl: String, format: String, mimeType: String): Boolean =
    mimeType.contains("mpegurl", ignoreCase = true) ||
        format.contains("HLS", ignoreCase = true) ||
        streamUrl.contains(".m3u8", ignoreCase = true)

internal fun buildMediaItem(
    streamUrl: String,
    format: String,
    mimeType: String,
    subtitleConfigs: List<MediaItem.SubtitleConfiguration> = emptyList()
): MediaItem {
    // HLS is checked first. Otherwise only an exact MP4 or MPEG-TS MIME type is copied, and any
    // other value is left unset so the media source factory infers the type from the URI.
    val builder = MediaItem.Builder().setUri(streamUrl)
    when {
        isHlsStream(streamUrl, format, mimeType) -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        mimeType.equals(MimeTypes.VIDEO_MP4, ignoreCase = true) -> builder.setMimeType(MimeTypes.VIDEO_MP4)
        mimeType.equals(MimeTypes.VIDEO_MP2T, ignoreCase = true) -> builder.setMimeType(MimeTypes.VIDEO_MP2T)
    }
    return builder.setSubtitleConfigurations(subtitleConfigs).build()
}

/**
 * HLS streams get an HLS source (the item is marked as HLS when it carries no MIME type);
 * everything else is progressive. Side-loaded subtitles on the item are merged in either way.
 */
internal fun createMediaSource(
    mediaItem: MediaItem,
    dataSourceFactory: DataSource.Factory,
    streamUrl: String,
    format: String,
    mimeType: String
): MediaSource {
    // buildMediaItem already marks HLS items with the same arguments, so this only changes items
    // built without a MIME type.
    val item = if (isHlsStream(streamUrl, format, mimeType) && mediaItem.localConfiguration?.mimeType == null) {
        mediaItem.buildUpon().setMimeType(MimeTypes.APPLICATION_M3U8).build()
    } else {
        mediaItem
    }
    return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item)
}

/** Local subtitle configurations of the stream; with [extSub], that track is preselected. */
internal suspend fun loadLocalConfigs(
    stream: ExtractedStream,
    context: Context,
    extSub: SubtitleTrackData? = null
): List<MediaItem.SubtitleConfiguration> =
    if (extSub != null) localSubtitleConfigsWithExtSub(stream, context, extSub) else localSubtitleConfigs(stream, context)
