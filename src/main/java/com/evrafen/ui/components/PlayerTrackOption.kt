/*
 * Describes one selectable media track by its group and its index within that group.
 */
package com.evrafen.ui.components

import androidx.media3.common.TrackGroup

data class PlayerTrackOption(
    val id: String,
    val name: String,
    val language: String?,
    val isSelected: Boolean,
    val trackGroup: TrackGroup,
    val trackIndex: Int,
)
