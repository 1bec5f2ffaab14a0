/*
 * Enumerates the search categories, each paired with its user-facing display label.
 */
package com.evrafen.ui.viewmodel

enum class SearchType(val displayName: String) {
    ALL("All"),
    MOVIES("Movies"),
    TV("TV Shows"),
    PEOPLE("People")
}
