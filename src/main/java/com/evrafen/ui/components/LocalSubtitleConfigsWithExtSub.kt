/*
 * Builds local subtitle configurations like the plain variant, but preselects the track whose URL
 * matches the given external subtitle or that is marked default. English tracks are not preferred
 * here. Blank URLs, failed downloads and exceptions drop the entry.
 */
package com.evrafen.ui.components

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import com.evrafen.ui.viewmodel.ExtractedStream
import com.evrafen.ui.viewmodel.SubtitleTrackData

/**
 * Download all subtitles locally; the track matching [extSub] or marked default is preselected.
 */
internal suspend fun localSubtitleConfigsWithExtSub(
    stream: ExtractedStream,
    context: android.content.Context,
    extSub: SubtitleTrackData
): List<MediaItem.SubtitleConfiguration> = stream.subtitles.mapNotNull { sub ->
    try {
        if (sub.url.isBlank()) return@mapNotNull null
        val result = com.evrafen.data.subtitle.SubtitleDownloader
            .downloadSubtitle(context, sub.url) ?: return@mapNotNull null
        val lang  = sub.language.ifBlank { "en" }.lowercase().take(2)
        val label = sub.label.ifBlank { "English" }
        // The match uses exact string equality of URLs, so a differently encoded URL for the same
        // file is not treated as the external track.
        val isExt = sub.url == extSub.url
        // A matched or default track gets default plus forced flags and all others get autoselect,
        // so more than one track can be flagged default.
        MediaItem.SubtitleConfiguration.Builder(result.uri)
            .setMimeType(result.mimeType)
            .setLanguage(lang)
            .setLabel(label)
            .setRoleFlags(C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_SUBTITLE)
            .setSelectionFlags(if (isExt || sub.isDefault) C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED else C.SELECTION_FLAG_AUTOSELECT)
            .build()
    } catch (e: Exception) { null }
}
