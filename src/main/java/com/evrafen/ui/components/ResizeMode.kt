/*
 * Pairs each display label with the player view's resize mode constant.
 */
package com.evrafen.ui.components

import androidx.media3.ui.AspectRatioFrameLayout

enum class ResizeMode(val label: String, val modeInt: Int) {
    FIT("Fit", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    FILL("Fill", AspectRatioFrameLayout.RESIZE_MODE_FILL),
    ZOOM("Zoom", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    /**
     * Fixed-width mode keeps the width and sets the height from the video's aspect ratio.
     */
    FIXED_16_9("16:9", AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH),
}
