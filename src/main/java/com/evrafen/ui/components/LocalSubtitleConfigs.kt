/*
 * Downloads each subtitle of the extracted stream and wraps the local copy in a Media3 subtitle
 * configuration. Entries are dropped when the URL is blank, the download returns null or any
 * exception is thrown, so the list may be shorter than the input or empty.
 */
package com.evrafen.ui.components

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import com.evrafen.data.subtitle.SubtitleDownloader
import com.evrafen.ui.viewmodel.ExtractedStream

/**
 * Download all subtitles locally and return only working configurations.
 */
internal suspend fun localSubtitleConfigs(
    stream: ExtractedStream,
    context: Context
): List<MediaItem.SubtitleConfiguration> = stream.subtitles.mapNotNull { sub ->
    try {
        if (sub.url.isBlank()) return@mapNotNull null
        val result = SubtitleDownloader.downloadSubtitle(context, sub.url)
            ?: return@mapNotNull null
        // A blank language becomes "en", then the code is lowercased and cut to two characters, so
        // "ENG" gives "en".
        val lang = sub.language.ifBlank { "en" }.lowercase().take(2)
        val label = sub.label.ifBlank { "English" }
        // Tracks marked default or with language "en" get default plus forced flags, and others
        // get autoselect, so several tracks can carry the default flag.
        MediaItem.SubtitleConfiguration.Builder(result.uri)
            .setMimeType(result.mimeType)
            .setLanguage(lang)
            .setLabel(label)
            .setRoleFlags(C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_SUBTITLE)
            .setSelectionFlags(if (sub.isDefault || lang == "en") C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED else C.SELECTION_FLAG_AUTOSELECT)
            .build()
    } catch (e: Exception) { null }
}
