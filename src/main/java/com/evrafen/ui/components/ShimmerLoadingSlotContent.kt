package com.evrafen.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The capture-free item content of the shimmer loading grid, a [CinematicCardSkeleton] per cell,
 * held as a single shared instance so no recomposition allocates it again.
 */
internal object ShimmerLoadingSlotContent {

    /**
     * The item index is ignored, so every cell gets an identical 110 × 165.dp skeleton, a 2:3
     * poster ratio.
     */
    val cinematicCardSkeletonItem: @Composable LazyGridItemScope.(Int) -> Unit =
        { _ -> CinematicCardSkeleton(width = 110.dp, height = 165.dp) }
}
