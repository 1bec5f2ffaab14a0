/*
 * Shows the user's saved titles under four tabs: watchlist, favorites, history and downloads.
 * LibraryScreen collects each list from HomeViewModel, picks the one for the selected tab, and
 * maps every entry onto the shared LibraryRow. LibraryRow draws a poster, a title, a subtitle, and
 * optionally a progress bar and play or delete buttons. Tapping a row always calls onOpenDetails
 * with the tmdbId and mediaType. Play and delete appear only where a tab supplies them. The
 * downloads tab merges each stored download with a live progress map keyed by download id.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrafen.data.db.DownloadEntity
import com.evrafen.data.db.MediaItemEntity
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.TextMuted
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.HomeViewModel

@Composable
fun LibraryScreen(
    viewModel: HomeViewModel,
    onOpenDetails: (Long, String) -> Unit,
    onDownloadWatch: (DownloadEntity) -> Unit,
    onStreamEntity: (MediaItemEntity) -> Unit
) {
    val watchlist by viewModel.watchlist.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val history by viewModel.continueWatching.collectAsState()
    val downloads by viewModel.downloads.collectAsState()
    val progressMap by viewModel.downloadProgressMap.collectAsState()
    // rememberSaveable keeps the chosen tab when the screen is recreated, so returning here does
    // not reset to WATCHLIST.
    var selectedTab by rememberSaveable { mutableStateOf(LibraryTab.WATCHLIST) }

    Column(modifier = Modifier.fillMaxSize().background(DarkBackground)) {
        // The tab index is the enum ordinal, and the tabs are drawn from LibraryTab.entries in the
        // same declaration order. Reordering the enum therefore moves labels and the selection
        // together.
        TabRow(selectedTabIndex = selectedTab.ordinal, containerColor = DarkBackground, contentColor = CinemaRed) {
            LibraryTab.entries.forEach { tab ->
                Tab(
                    selected = tab == selectedTab,
                    onClick = { selectedTab = tab },
                    text = { Text(tab.displayName, fontSize = 12.sp) }
                )
            }
        }
        // The when has no else branch, so a new LibraryTab entry will not compile until it is
        // handled here and in the list below.
        val empty = when (selectedTab) {
            LibraryTab.WATCHLIST -> watchlist.isEmpty()
            LibraryTab.FAVORITES -> favorites.isEmpty()
            LibraryTab.HISTORY -> history.isEmpty()
            LibraryTab.DOWNLOADS -> downloads.isEmpty()
        }
        // The message is drawn above the list, not instead of it. For an empty tab the LazyColumn
        // below is still composed but has no items.
        if (empty) {
            Text(
                "Nothing in ${selectedTab.displayName} yet",
                color = TextMuted,
                modifier = Modifier.padding(24.dp)
            )
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            when (selectedTab) {
                LibraryTab.WATCHLIST, LibraryTab.FAVORITES -> {
                    // Watchlist and favorites share one branch because both rows use only tmdbId,
                    // title, displayYear and mediaType.
                    items(if (selectedTab == LibraryTab.WATCHLIST) watchlist else favorites) { entity ->
                        LibraryRow(entity.tmdbId, entity.title, entity.displayYear, { onOpenDetails(entity.tmdbId, entity.mediaType) })
                    }
                }
                LibraryTab.HISTORY -> {
                    // TV history rows show the last watched position instead of the year, for
                    // example season 2 episode 5 gives "S2 E5". progressFraction fills the bar,
                    // and play streams the entity directly rather than opening details.
                    items(history) { entity ->
                        LibraryRow(
                            entity.tmdbId,
                            entity.title,
                            if (entity.mediaType == "tv") "S${entity.lastWatchedSeason} E${entity.lastWatchedEpisode}" else entity.displayYear,
                            { onOpenDetails(entity.tmdbId, entity.mediaType) },
                            progress = entity.progressFraction,
                            onPlay = { onStreamEntity(entity) }
                        )
                    }
                }
                LibraryTab.DOWNLOADS -> {
                    items(downloads) { task ->
                        val active = progressMap[task.id]?.takeIf { !it.isDone && !it.isFailed }
                        // The two trailing spaces separate the episode label from the status text
                        // that is appended after it.
                        val episode = if (task.mediaType == "tv") "S${task.seasonNumber} E${task.episodeNumber}  " else ""
                        // While active, the live percent wins over the stored status. For example,
                        // progressPercent 42 shows "Downloading 42%" and a bar at 0.42.
                        val status = if (active != null) {
                            "Downloading ${active.progressPercent}%"
                        } else {
                            // listOfNotNull drops whichever of status and size is null, so one
                            // value shows alone with no separator, and two values are joined with
                            // a bullet.
                            listOfNotNull(task.downloadStatus, task.fileSizeFormatted).joinToString("  •  ")
                        }
                        LibraryRow(
                            task.tmdbId,
                            task.title,
                            episode + status,
                            { onOpenDetails(task.tmdbId, task.mediaType) },
                            progress = active?.let { it.progressPercent / 100f },
                            onPlay = if (task.downloadStatus == "COMPLETED") ({ onDownloadWatch(task) }) else null,
                            onDelete = { viewModel.deleteDownload(task.id) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * The row is clickable as a whole. The play and delete IconButtons handle their own taps, so
 * pressing them does not also open details.
 */
@Composable
private fun LibraryRow(
    id: Long,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    progress: Float? = null,
    onPlay: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PosterBox(id, "", Modifier.size(54.dp, 80.dp))
        // weight(1f) gives the text column all the width left after the fixed 54.dp poster and any
        // buttons, which pushes the buttons to the row's end.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, color = TextPrimary, fontWeight = FontWeight.Bold)
            Text(subtitle, color = TextSecondary, fontSize = 12.sp)
            // The bar appears only when progress is non-null. The lambda form lets the indicator
            // read the current value each time it draws.
            progress?.let {
                LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = CinemaRed)
            }
        }
        // A null onPlay leaves out the button entirely rather than showing a disabled one. The
        // delete button below follows the same rule.
        onPlay?.let {
            IconButton(onClick = it) { Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = TextPrimary) }
        }
        onDelete?.let {
            IconButton(onClick = it) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = TextMuted) }
        }
    }
}
