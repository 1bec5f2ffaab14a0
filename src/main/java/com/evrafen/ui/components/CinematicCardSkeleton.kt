package com.evrafen.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import com.evrafen.ui.theme.ShimmerBase
import com.evrafen.ui.theme.ShimmerHighlight

/**
 * Placeholder card shown while a row of posters loads: a rounded box of the given size, shaded
 * from the shimmer base to its highlight.
 */
@Composable
fun CinematicCardSkeleton(width: Dp, height: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(width, height)
            .clip(RoundedCornerShape(12))
            .background(Brush.linearGradient(listOf(ShimmerBase, ShimmerHighlight, ShimmerBase)))
    )
}
