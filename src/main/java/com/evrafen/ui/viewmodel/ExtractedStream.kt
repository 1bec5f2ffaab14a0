/*
 * Holds one stream's url, quality, format and mime type, plus optional headers and subtitles;
 * timestamp defaults to creation time in epoch milliseconds.
 */
package com.evrafen.ui.viewmodel

data class ExtractedStream(
    val url: String,
    val quality: String,
    val format: String,
    val mimeType: String,
    val headers: Map<String, String> = emptyMap(),
    val subtitles: List<SubtitleTrackData> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
)
