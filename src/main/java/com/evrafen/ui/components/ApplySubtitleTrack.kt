/*
 * Switches playback to an external subtitle track by rebuilding the media source with subtitle
 * configs and loading it into the player at the current position. Configs load on the IO
 * dispatcher, then headers, data source and media source are built in turn, then track selection
 * is updated and the two UI states are set.
 */
package com.evrafen.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.evrafen.ui.viewmodel.ExtractedStream
import com.evrafen.ui.viewmodel.SubtitleTrackData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applySubtitleTrack(
    stream: ExtractedStream,
    context: Context,
    exoPlayer: ExoPlayer,
    extSub: SubtitleTrackData,
    gestureFeedbackText: MutableState<String>,
    isSettingsSheetOpen: MutableState<Boolean>
) {
    // Only this step runs on the IO dispatcher; the player calls below run on the caller's
    // context.
    val localConfigs = withContext(Dispatchers.IO) {
        loadLocalConfigs(stream, context, extSub)
    }

    val cleanHeaders = sanitizeHeaders(stream.headers)
    val dataSourceFactory = createDataSourceFactory(context, cleanHeaders)

    val updatedMediaItem = buildMediaItem(stream.url, stream.format, stream.mimeType, localConfigs)
    val mediaSource = createMediaSource(
        updatedMediaItem,
        dataSourceFactory,
        stream.url,
        stream.format,
        stream.mimeType
    )

    // Reload the source with the new subtitle configs, keeping position and play state
    val currentPos = exoPlayer.currentPosition
    val isPlayingNow = exoPlayer.playWhenReady

    // The second argument is the start position in milliseconds, so a reload at 65000 ms resumes
    // there instead of at zero.
    exoPlayer.setMediaSource(mediaSource, currentPos)
    exoPlayer.prepare()
    exoPlayer.playWhenReady = isPlayingNow

    // Clears any disabling of text tracks so the new subtitles can be selected.
    val newParams = exoPlayer.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)

    // A blank language leaves the existing preferred text language unchanged.
    if (extSub.language.isNotBlank()) {
        newParams.setPreferredTextLanguage(extSub.language)
    }
    exoPlayer.trackSelectionParameters = newParams.build()

    gestureFeedbackText.value = "Subtitles: ${extSub.label}"
    isSettingsSheetOpen.value = false
}
