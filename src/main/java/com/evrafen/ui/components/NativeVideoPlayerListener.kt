/*
 * Turns ExoPlayer callbacks into Compose state that a player UI reads: buffering, playing,
 * duration, error text, and lists of video, audio and subtitle tracks. Playback state changes
 * drive a one-time resume seek and the end callback. An error first gets at most one
 * container-type fallback, then at most one retry with rebuilt headers, and only after that is it
 * shown to the UI. Track changes rebuild the three track lists and may force a subtitle selection.
 * The once-only flags live in caller-owned MutableState, so they outlast this listener object.
 */
package com.evrafen.ui.components

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import com.evrafen.ui.viewmodel.ExtractedStream
import java.util.Locale

/**
 * The listener seeks, swaps media sources and changes track parameters on exoPlayer directly, so
 * it should be registered on that same player.
 */
class NativeVideoPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val initialPositionMs: Long,
    private val onPlaybackEnded: (() -> Unit)?,
    private val isBufferingState: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val playbackErrorState: MutableState<String?>,
    private val hasSeekedInitialState: MutableState<Boolean>,
    private val isPlayingState: MutableState<Boolean>,
    private val stream: ExtractedStream,
    private val context: Context,
    private val onError: ((String) -> Unit)?,
    private val hasRetriedWithFallbackMimeState: MutableState<Boolean>,
    private val hasRetried403State: MutableState<Boolean>,
    private val availableVideoTracksState: MutableState<List<PlayerTrackOption>>,
    private val availableAudioTracksState: MutableState<List<PlayerTrackOption>>,
    private val availableSubtitleTracksState: MutableState<List<PlayerTrackOption>>,
    private val isSubtitlesEnabledState: MutableState<Boolean>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // Recomputed on every transition, so moving from BUFFERING to READY, ENDED or IDLE clears
        // the flag.
        isBufferingState.value = state == Player.STATE_BUFFERING
        when (state) {
            Player.STATE_READY -> {
                // When the duration is unknown, ExoPlayer reports C.TIME_UNSET, which is negative,
                // so it is clamped to 0.
                durationState.longValue = exoPlayer.duration.coerceAtLeast(0L)
                // Reaching READY clears any earlier error text, for example after a retry
                // succeeds.
                playbackErrorState.value = null
                if (!hasSeekedInitialState.value && initialPositionMs > 0L) {
                    // The flag is set before seeking, so the READY that follows the seek's own
                    // buffering does not seek again.
                    hasSeekedInitialState.value = true
                    // The resume point is clamped to 5 s before the end. For duration 60000 and
                    // initial 58000, safeMax is 55000 and the seek goes to 55000. For duration
                    // 3000 or an unknown duration, safeSeek becomes 0, so no seek happens and the
                    // flag still stays set.
                    val safeMax = (durationState.longValue - 5000L).coerceAtLeast(0L)
                    val safeSeek = initialPositionMs.coerceAtMost(safeMax)
                    if (safeSeek > 0) {
                        exoPlayer.seekTo(safeSeek)
                    }
                }
            }
            Player.STATE_ENDED -> {
                // Set directly instead of waiting for onIsPlayingChanged, so the UI sees the stop
                // before onPlaybackEnded runs.
                isPlayingState.value = false
                onPlaybackEnded?.invoke()
            }
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlayerError(error: PlaybackException) {
        val cause = error.cause
        val errorCode = error.errorCode
        // This matches any bad HTTP status, not only 403, as well as any error or cause message
        // that contains "403".
        val is403OrHttpStatusError = errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
            cause is HttpDataSource.InvalidResponseCodeException ||
            error.message?.contains("403") == true ||
            cause?.message?.contains("403") == true
        // Container, parse and manifest failures, plus messages that mention EXTM3U or
        // ParserException, all count as a format mismatch between the assumed type and the actual
        // response.
        val isUnrecognizedFormat = cause is UnrecognizedInputFormatException ||
            cause is ParserException ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            error.message?.contains("EXTM3U", ignoreCase = true) == true ||
            cause?.message?.contains("EXTM3U", ignoreCase = true) == true ||
            error.message?.contains("ParserException", ignoreCase = true) == true ||
            cause?.message?.contains("ParserException", ignoreCase = true) == true

        // The format check comes first. An error that matches both checks uses the MIME fallback,
        // and only a later repeat of the error can reach the header retry.
        if (isUnrecognizedFormat && !hasRetriedWithFallbackMimeState.value) {
            hasRetriedWithFallbackMimeState.value = true
            Log.w("NativeVideoPlayer", "Unrecognized format or non-HLS playlist response detected ($cause), retrying with Progressive / Default MediaSource...")
            val cleanHeaders = sanitizeHeaders(stream.headers)
            val dataSourceFactory = createDataSourceFactory(context, cleanHeaders)
            val currentMime = exoPlayer.currentMediaItem?.localConfiguration?.mimeType
            // The type is flipped: HLS becomes MP4, and anything else, including an item with no
            // MIME type, becomes HLS.
            val fallbackMime = if (currentMime == MimeTypes.APPLICATION_M3U8) MimeTypes.VIDEO_MP4 else MimeTypes.APPLICATION_M3U8

            val retryMediaItemBuilder = MediaItem.Builder().setUri(stream.url)
            // The MP4 type is set on the item only when leaving HLS. In the other direction the
            // HLS type reaches the source only through createMediaSource's mimeType argument.
            if (currentMime == MimeTypes.APPLICATION_M3U8) {
                retryMediaItemBuilder.setMimeType(MimeTypes.VIDEO_MP4)
            }
            val retryMediaItem = retryMediaItemBuilder.build()

            val fallbackSource = if (currentMime == MimeTypes.APPLICATION_M3U8) {
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(retryMediaItem)
            } else {
                createMediaSource(
                    mediaItem = retryMediaItem,
                    dataSourceFactory = dataSourceFactory,
                    streamUrl = stream.url,
                    format = stream.format,
                    mimeType = fallbackMime
                )
            }
            // Position and playWhenReady are captured before the source swap, so the retry resumes
            // at the same point and keeps its paused or playing state.
            val currentPos = exoPlayer.currentPosition
            val wasPlaying = exoPlayer.playWhenReady
            exoPlayer.setMediaSource(fallbackSource, currentPos)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = wasPlaying
        } else if (is403OrHttpStatusError && !hasRetried403State.value) {
            hasRetried403State.value = true
            Log.w("NativeVideoPlayer", "403 HTTP error detected, retrying playback with host-origin fallback headers...")
            // An unparsable URL gives a null Uri and an empty host. In that case no Referer or
            // Origin is added, and the retry reuses the stream's headers unchanged.
            val targetUri = try {
                Uri.parse(stream.url)
            } catch (e: Exception) {
                null
            }
            val host = targetUri?.host ?: ""
            val targetScheme = targetUri?.scheme ?: "https"
            
            // A copy is taken, so stream.headers itself is not modified.
            val fallbackHeaders = stream.headers.toMutableMap()
            if (host.isNotBlank()) {
                fallbackHeaders["Referer"] = "$targetScheme://$host/"
                fallbackHeaders["Origin"] = "$targetScheme://$host"
            }
            
            val dataSourceFactory = createDataSourceFactory(context, fallbackHeaders)
            // After the MIME fallback the item keeps the type that fallback chose
            val mediaItem = exoPlayer.currentMediaItem?.takeIf { hasRetriedWithFallbackMimeState.value } ?: buildMediaItem(
                streamUrl = stream.url,
                format = stream.format,
                mimeType = stream.mimeType
            )
            val mediaSource = createMediaSource(
                mediaItem = mediaItem,
                dataSourceFactory = dataSourceFactory,
                streamUrl = stream.url,
                format = stream.format,
                mimeType = stream.mimeType
            )
            val currentPos = exoPlayer.currentPosition
            val wasPlaying = exoPlayer.playWhenReady
            exoPlayer.setMediaSource(mediaSource, currentPos)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = wasPlaying
        } else {
            // Reached when both retries have been used or the error matches neither check.
            // Buffering is cleared here because the player has stopped.
            val errMsg = error.message ?: "Playback error"
            playbackErrorState.value = errMsg
            isBufferingState.value = false
            onError?.invoke(errMsg)
        }
    }

    /**
     * All three lists are rebuilt from scratch on every change, so tracks that disappear are
     * dropped and the selection flags match the player's current selection.
     */
    override fun onTracksChanged(tracks: Tracks) {
        val videos = mutableListOf<PlayerTrackOption>()
        val audios = mutableListOf<PlayerTrackOption>()
        val subtitles = mutableListOf<PlayerTrackOption>()

        for (groupInfo in tracks.groups) {
            val group = groupInfo.mediaTrackGroup
            val trackType = groupInfo.type

            if (trackType == C.TRACK_TYPE_VIDEO) {
                for (i in 0 until groupInfo.length) {
                    val format = groupInfo.getTrackFormat(i)
                    val isSelected = groupInfo.isTrackSelected(i)
                    val height = format.height
                    val width = format.width
                    // The label comes from height bands. A height of 1088 gives "1080p Full HD",
                    // 540 gives "480p SD" and 240 gives "240p". An unknown height is not positive,
                    // so it falls through to the format label or to "Quality n", where n is the
                    // 1-based position in the video list so far.
                    val label = when {
                        height >= 1080 -> "1080p Full HD"
                        height >= 720 -> "720p HD"
                        height >= 480 -> "480p SD"
                        height >= 360 -> "360p"
                        height > 0 -> "${height}p"
                        format.label?.isNotBlank() == true -> format.label!!
                        else -> "Quality ${videos.size + 1}"
                    }
                    // For example, 1280x720 yields the name "720p HD (1280x720)".
                    val resolutionDetails = if (width > 0 && height > 0) " (${width}x${height})" else ""
                    // Combining the group id with the index keeps tracks that share a label
                    // distinct.
                    val uniqueId = "video_${group.id}_$i"
                    videos.add(PlayerTrackOption(
                        id = uniqueId,
                        name = "$label$resolutionDetails",
                        language = null,
                        isSelected = isSelected,
                        trackGroup = group,
                        trackIndex = i
                    ))
                }
            } else if (trackType == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until groupInfo.length) {
                    val format = groupInfo.getTrackFormat(i)
                    val isSelected = groupInfo.isTrackSelected(i)
                    // The code "und" (undetermined) is treated the same as having no language.
                    val langCode = format.language?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
                    val displayLangName = langCode?.let {
                        try {
                            val locale = Locale.forLanguageTag(it)
                            val name = locale.displayLanguage
                            // The name comes from the default locale, so "fr" shows as "French" on
                            // an English device. If no name is found, the code is uppercased, as
                            // in "XX".
                            if (name.isBlank() || name.equals("und", ignoreCase = true)) it.uppercase(Locale.ROOT) else name
                        } catch (e: Exception) {
                            it.uppercase(Locale.ROOT)
                        }
                    }
                    // Names are chosen in order: the format label, then the language name, then a
                    // numbered fallback. A 6-channel English track with no label becomes "English
                    // (6ch)".
                    val displayName = format.label?.takeIf { it.isNotBlank() } ?: displayLangName ?: "Audio Track ${audios.size + 1}"
                    val channelCount = if (format.channelCount > 0) " (${format.channelCount}ch)" else ""
                    val uniqueId = "audio_${group.id}_$i"
                    // The stored language is the raw format.language, which may still be "und" or
                    // null. The auto-selection below reads this value.
                    audios.add(PlayerTrackOption(
                        id = uniqueId,
                        name = "$displayName$channelCount",
                        language = format.language,
                        isSelected = isSelected,
                        trackGroup = group,
                        trackIndex = i
                    ))
                }
            } else if (trackType == C.TRACK_TYPE_TEXT) {
                for (i in 0 until groupInfo.length) {
                    val format = groupInfo.getTrackFormat(i)
                    val isSelected = groupInfo.isTrackSelected(i)
                    val langCode = format.language?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
                    val displayLangName = langCode?.let {
                        try {
                            val locale = Locale.forLanguageTag(it)
                            val name = locale.displayLanguage
                            if (name.isBlank() || name.equals("und", ignoreCase = true)) it.uppercase(Locale.ROOT) else name
                        } catch (e: Exception) {
                            it.uppercase(Locale.ROOT)
                        }
                    }
                    // The naming order matches audio, with no channel suffix.
                    val displayName = format.label?.takeIf { it.isNotBlank() } ?: displayLangName ?: "Subtitle ${subtitles.size + 1}"
                    val uniqueId = "sub_${group.id}_$i"
                    subtitles.add(PlayerTrackOption(
                        id = uniqueId,
                        name = displayName,
                        language = format.language,
                        isSelected = isSelected,
                        trackGroup = group,
                        trackIndex = i
                    ))
                }
            }
        }

        // The lists are published only after the loop, so readers never see a half-built list.
        availableVideoTracksState.value = videos
        availableAudioTracksState.value = audios
        availableSubtitleTracksState.value = subtitles

        // Auto-select a subtitle track when subtitles are enabled but none is selected
        if (isSubtitlesEnabledState.value && subtitles.isNotEmpty()) {
            // Auto-selection only runs when no subtitle track is selected, so an existing choice
            // is not overridden on later track changes.
            val isCurrentlySelected = subtitles.any { it.isSelected }
            if (!isCurrentlySelected) {
                // Prefer an English track, otherwise the first one
                val preferred = subtitles.find { it.language?.startsWith("en", ignoreCase = true) == true }
                    ?: subtitles.first()
                
                // The chain re-enables the text type, clears any other text override, and pins the
                // chosen group and index, so exactly that track plays.
                val builder = exoPlayer.trackSelectionParameters.buildUpon()
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setOverrideForType(TrackSelectionOverride(preferred.trackGroup, listOf(preferred.trackIndex)))

                // The preferred language is also recorded when known, so later automatic text
                // selection leans toward the same language.
                if (!preferred.language.isNullOrBlank()) {
                    builder.setPreferredTextLanguage(preferred.language)
                }
                exoPlayer.trackSelectionParameters = builder.build()
            }
        }
    }
}
