package com.evrafen.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Singleton receptacle for static Compose lambdas captured in [ShimmerLoading].
 *
 * When a composable function has trailing lambdas that do NOT capture any runtime
 * state, the Compose compiler extracts them into module-level singletons. This
 * avoids re-allocation on every recomposition.
 */
internal object ComposableSingletonsShimmerLoadingKt {

    /**
     * The item index is ignored, so every cell gets an identical 110 × 165.dp skeleton, a 2:3
     * poster ratio.
     */
    val cinematicCardSkeletonItem: @Composable LazyGridItemScope.(Int) -> Unit =
        { _ -> CinematicCardSkeleton(width = 110.dp, height = 165.dp) }
}
