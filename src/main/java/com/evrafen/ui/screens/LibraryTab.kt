/*
 * Lists the library tabs, each with its shown label.
 */
package com.evrafen.ui.screens

enum class LibraryTab(val displayName: String) {
    WATCHLIST("Watchlist"),
    FAVORITES("Favorites"),
    HISTORY("History"),
    DOWNLOADS("Downloads")
}
