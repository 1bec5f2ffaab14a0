/*
 * Describes one playback source: optional movie and TV URL templates plus display metadata, with
 * defaults filling every field after description.
 */
package com.evrafen.ui.viewmodel

/**
 * Both templates default to null; isTrailerOnly and isProxy default to false.
 */
data class PlayerSource(
    val id: String,
    val name: String,
    val description: String,
    val isTrailerOnly: Boolean = false,
    val movieUrlTemplate: String? = null,
    val tvUrlTemplate: String? = null,
    val quality: String = "1080p Ultra HD",
    val pingMs: Int = 28,
    val speedStatus: String = "ULTRA FAST",
    val features: List<String> = listOf("Direct HLS", "Multi-Sub"),
    val sizeMB: Int = 12,
    val isProxy: Boolean = false
)
