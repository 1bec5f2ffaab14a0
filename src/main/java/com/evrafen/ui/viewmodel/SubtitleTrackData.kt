/*
 * Describes one subtitle track by URL and label, defaulting to language "en" and non-default.
 */
package com.evrafen.ui.viewmodel

data class SubtitleTrackData(
    val url: String,
    val label: String,
    val language: String = "en",
    val isDefault: Boolean = false
)
