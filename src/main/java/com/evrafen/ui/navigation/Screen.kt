/*
 * Defines the bottom navigation destinations as singleton subclasses of a sealed class, each
 * pairing a route with a label and an icon.
 */
package com.evrafen.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Bottom navigation screen definitions
 */
sealed class Screen(
    val route: String,
    val title: String,
    val icon: ImageVector
) {
    object Home : Screen("home", "Home", Icons.Default.Home)
    object Library : Screen("library", "Library", Icons.Default.VideoLibrary)
    /**
     * The label differs from the route here: the route is "search" but the shown title is
     * "Discover".
     */
    object Search : Screen("search", "Discover", Icons.Default.Search)
}
