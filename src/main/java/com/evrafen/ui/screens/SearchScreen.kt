/*
 * Renders the search page entirely from SearchViewModel state: a query field, type tabs, three
 * scrolling chip rows for genre, year and sort, a recent-searches list and a results grid. Data
 * flows one way. uiState and searchHistory are collected as Compose state, each tap or keystroke
 * goes to a view model method, and the screen only redraws from what the flows emit next. Result
 * cards call onOpenDetails with the item id and resolved media type, while person cards have no
 * click action.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrafen.data.model.MediaItemDto
import com.evrafen.ui.components.ShimmerLoadingSlotContent
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.TextMuted
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.SearchType
import com.evrafen.ui.viewmodel.SearchViewModel
import java.util.Calendar

@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    onOpenDetails: (Long, String) -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val history by viewModel.searchHistory.collectAsState()
    // Read from the device clock on every recomposition and used as the top of the year chip
    // range, so a clock year of N gives N - 1979 chips, from N down to 1980.
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    // TV results sort by first air date and everything else by release date, so the key behind the
    // Newest chip changes with the selected tab.
    val newestSort = if (state.searchType == SearchType.TV) "first_air_date.desc" else "primary_release_date.desc"
    // Label to sort key pairs. A sort chip counts as selected only when state.sortBy equals its
    // key exactly, so a stored movie Newest key shows no Newest chip selected on the TV tab.
    val sorts = listOf("Popular" to "popularity.desc", "Top Rated" to "vote_average.desc", "Newest" to newestSort)

    Column(modifier = Modifier.fillMaxSize().background(DarkBackground)) {
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::onQueryChanged,
            placeholder = { Text("Search movies, TV shows, people") },
            singleLine = true,
            trailingIcon = {
                if (state.query.isNotEmpty()) {
                    // Clearing goes through the same onQueryChanged path with an empty string, and
                    // the icon only exists while the query is non-empty.
                    IconButton(onClick = { viewModel.onQueryChanged("") }) {
                        Icon(Icons.Default.Close, contentDescription = "Clear search")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("search_field")
        )
        // The selected tab is found by enum ordinal while the tabs are drawn from entries, which
        // come in ordinal order, so the index and the tab always line up.
        ScrollableTabRow(
            selectedTabIndex = state.searchType.ordinal,
            containerColor = DarkBackground,
            contentColor = CinemaRed,
            edgePadding = 16.dp
        ) {
            SearchType.entries.forEach { type ->
                Tab(
                    selected = type == state.searchType,
                    onClick = { viewModel.onSearchTypeSelected(type) },
                    text = { Text(type.displayName) }
                )
            }
        }
        ChipRow {
            // Genres are matched by id, so a chosen genre stays highlighted even if the list holds
            // a different object with the same id, and a null selection highlights none.
            state.availableGenres.forEach { genre ->
                FilterChip(
                    selected = state.selectedGenre?.id == genre.id,
                    onClick = { viewModel.onGenreSelected(genre) },
                    label = { Text(genre.name) }
                )
            }
        }
        // The state stores the year as a string, so both the comparison and the value sent to
        // onYearSelected use year.toString().
        ChipRow {
            (currentYear downTo 1980).forEach { year ->
                FilterChip(
                    selected = state.selectedYear == year.toString(),
                    onClick = { viewModel.onYearSelected(year.toString()) },
                    label = { Text(year.toString()) }
                )
            }
        }
        ChipRow {
            sorts.forEach { (label, sortBy) ->
                FilterChip(
                    selected = state.sortBy == sortBy,
                    onClick = { viewModel.onSortSelected(sortBy) },
                    label = { Text(label) }
                )
            }
            // The condition does not look at sortBy, so a non-default sort on its own does not
            // show Clear Filters.
            if (state.isFilterMode || state.selectedGenre != null || state.selectedYear != null) {
                TextButton(onClick = viewModel::clearFilters) { Text("Clear Filters", color = CinemaRed) }
            }
        }
        // Recent searches show only while the query is blank, which includes whitespace only, and
        // at least one entry is saved.
        if (state.query.isBlank() && history.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Recent Searches", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::clearAllHistory) { Text("Clear All", color = CinemaRed) }
            }
            // Each row is tied only to its query text: a tap sends it to selectHistoryQuery and
            // the close icon deletes by that same string.
            history.forEach { entry ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.selectHistoryQuery(entry.query) }
                        .padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(entry.query, color = TextSecondary, modifier = Modifier.weight(1f))
                    IconButton(onClick = { viewModel.deleteHistoryQuery(entry.query) }) {
                        Icon(Icons.Default.Close, contentDescription = "Delete ${entry.query}", tint = TextMuted, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
        // Trending is shown only with a blank query and filter mode off. Otherwise the count is
        // shown; for example, totalResults 42 gives Results (42).
        val heading = if (state.query.isBlank() && !state.isFilterMode) "Trending" else "Results (${state.totalResults})"
        SectionTitle(heading)
        state.errorMessage?.let { Text(it, color = CinemaRed, modifier = Modifier.padding(horizontal = 16.dp)) }
        // Adaptive(110.dp) fits as many columns of at least 110dp as the width allows after the
        // 16dp padding and 10dp gaps. For example, 328dp usable gives (328 + 10) / (110 + 10) = 2
        // columns. weight(1f) gives the grid the height left under the filters, so it scrolls on
        // its own.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(110.dp),
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("search_results"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp)
        ) {
            if (state.isLoading) {
                items(6, itemContent = ShimmerLoadingSlotContent.cinematicCardSkeletonItem)
            } else {
                // A person card is used for any item typed person on any tab, and for every item
                // on the people tab whatever its own type.
                items(state.results) { item ->
                    if (item.mediaType == "person" || state.searchType == SearchType.PEOPLE) {
                        PersonCard(item)
                    } else {
                        PosterCard(item) { onOpenDetails(item.id, item.resolvedMediaType) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    // Each chip row owns its own scroll state. Padding comes after horizontalScroll, so the 16dp
    // inset is part of the scrolled content and moves with the chips.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

@Composable
private fun PersonCard(item: MediaItemDto) {
    Column(modifier = Modifier.width(110.dp)) {
        PosterBox(item.id, item.displayTitle, Modifier.size(110.dp, 110.dp))
        item.knownForDepartment?.let { Text(it, color = TextMuted, fontSize = 11.sp) }
    }
}
