/*
 * Renders the details page for one title from the DetailsViewModel's state flow. The page shows a
 * back row and an optional error box with retry. Below them comes a skeleton while the first load
 * runs, or DetailsBody once details exist. DetailsBody lays out the poster placeholder, a metadata
 * line, genres, overview, action buttons, trailer, cast, season chips with their episodes, and
 * related-title rows. Play and download leave through onStream and onDownload with a season and
 * episode number. Favourite, watchlist and season changes go back to the view model, and its next
 * state emission recomposes the page.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrafen.ui.components.CinematicCardSkeleton
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.RatingGold
import com.evrafen.ui.theme.TextMuted
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.data.model.MediaItemDto
import com.evrafen.ui.viewmodel.DetailsUiState
import com.evrafen.ui.viewmodel.DetailsViewModel
import com.evrafen.ui.viewmodel.UnifiedMediaDetails

@Composable
fun DetailsScreen(
    viewModel: DetailsViewModel,
    onBack: () -> Unit,
    onStream: (UnifiedMediaDetails, Int, Int) -> Unit,
    onOpenDetails: (Long, String) -> Unit,
    onDownload: (UnifiedMediaDetails, Int, Int) -> Unit
) {
    // Each emission of uiState recomposes the screen; all reads below go through this one
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    val details = state.details

    // The page is a single vertically scrolled Column, not a lazy list, so every row, cast entry
    // and episode below is composed at once.
    Column(modifier = Modifier.fillMaxSize().background(DarkBackground).verticalScroll(rememberScrollState())) {
        // An empty title makes BackButtonRow show only the Back button.
        BackButtonRow(title = "", onBack = onBack)
        // The error box sits above the content and appears whether or not details exist, so a
        // failed reload can show beside older details; retry calls loadDetails again.
        state.errorMessage?.let { ErrorBox(message = it, onRetry = viewModel::loadDetails) }
        // With no details and no load running, only the back row and any error box remain and the
        // page is otherwise blank.
        if (details == null) {
            if (state.isLoading) {
                CinematicCardSkeleton(width = 360.dp, height = 200.dp, modifier = Modifier.padding(16.dp))
            }
        } else {
            DetailsBody(details, state, viewModel, onStream, onDownload, onOpenDetails)
        }
    }
}

@Composable
private fun DetailsBody(
    details: UnifiedMediaDetails,
    state: DetailsUiState,
    viewModel: DetailsViewModel,
    onStream: (UnifiedMediaDetails, Int, Int) -> Unit,
    onDownload: (UnifiedMediaDetails, Int, Int) -> Unit,
    onOpenDetails: (Long, String) -> Unit
) {
    // Maps a related item to the id and media-type pair onOpenDetails expects, shared by the
    // Similar and Recommendations rows.
    val open: (MediaItemDto) -> Unit = { onOpenDetails(it.id, it.resolvedMediaType) }
    Column {
        // A movie plays as season 1, episode 1; a series starts at the selected season.
        val season = if (details.mediaType == "tv") state.selectedSeasonNumber else 1
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // The title is drawn inside a tinted placeholder box, not a loaded image.
            PosterBox(details.id, details.title, Modifier.fillMaxWidth().height(200.dp), fontSize = 24)
            if (details.tagline.isNotBlank()) {
                Text(details.tagline, color = TextSecondary, fontStyle = FontStyle.Italic, modifier = Modifier.padding(top = 8.dp))
            }
            // The rating part is never blank, so it always leads; blank year, runtime or status
            // parts are dropped before joining. For example, 7.84 with 1200 votes, year 2021 and a
            // blank runtime gives "★ 7.8 (1200)  •  2021  •  " followed by the status. The format
            // uses the default locale, so the decimal mark can be a comma.
            Text(
                listOf("★ %.1f (%d)".format(details.voteAverage, details.voteCount), details.displayYear, details.runtimeFormatted, details.status)
                    .filter { it.isNotBlank() }.joinToString("  •  "),
                color = RatingGold,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Genre labels are plain text on a translucent red backing, not clickable.
                details.genres.forEach { Text(it.name, color = TextPrimary, fontSize = 12.sp, modifier = Modifier.background(CinemaRed.copy(alpha = 0.25f)).padding(horizontal = 8.dp, vertical = 3.dp)) }
            }
            Text(details.overview, color = TextSecondary, fontSize = 14.sp)
            Spacer(Modifier.size(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Play from the header always starts at episode 1 of the season chosen above; for
                // a series that is the season selected in the chips.
                Button(
                    onClick = { onStream(details, season, 1) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                    content = playNowButtonContent
                )
                // Download uses the same season and episode 1 as Play.
                OutlinedButton(onClick = { onDownload(details, season, 1) }) {
                    Icon(Icons.Default.Download, contentDescription = null, tint = TextPrimary)
                    Text("Download", color = TextPrimary)
                }
                // Icon and spoken label both follow state.isFavorite, so they flip once the view
                // model publishes the toggled state.
                IconButton(onClick = viewModel::toggleFavorite) {
                    Icon(
                        if (state.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = if (state.isFavorite) "Remove from Favorites" else "Add to Favorites",
                        tint = CinemaRed
                    )
                }
            }
            OutlinedButton(onClick = viewModel::toggleWatchlist) {
                Text(if (state.isWatchlist) "Remove from Watchlist" else "Add to Watchlist", color = TextPrimary)
            }
            // The trailer is shown as text only, its name and key, with no play action.
            details.trailer?.let { trailer ->
                SectionTitle("Trailer")
                Text(trailer.name, color = TextPrimary)
                Text("YouTube: ${trailer.key}", color = TextMuted, fontSize = 12.sp)
            }
        }
        if (details.cast.isNotEmpty()) {
            SectionTitle("Cast")
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // At most the first 15 cast members are shown; the character line is skipped when
                // absent.
                details.cast.take(15).forEach { cast ->
                    Column(modifier = Modifier.width(90.dp)) {
                        Text(cast.name, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        cast.character?.let { Text(it, color = TextMuted, fontSize = 11.sp) }
                    }
                }
            }
        }
        if (details.seasons.isNotEmpty()) {
            SectionTitle("Episodes")
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping a chip asks the view model for that season; the chip counts as selected
                // only once state.selectedSeasonNumber matches.
                details.seasons.forEach { s ->
                    FilterChip(
                        selected = s.seasonNumber == state.selectedSeasonNumber,
                        onClick = { viewModel.selectSeason(s.seasonNumber) },
                        label = { Text("Season ${s.seasonNumber}") }
                    )
                }
            }
            // The bar shows while a season loads, and the current seasonEpisodes still list
            // beneath it.
            if (state.isLoadingEpisodes) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(16.dp), color = CinemaRed)
            }
            // Each episode row plays its own season and episode numbers, not the selected season
            // with episode 1.
            state.seasonEpisodes.forEach { episode ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClickLabel = "Play") { onStream(details, episode.seasonNumber, episode.episodeNumber) }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text("E${episode.episodeNumber} · ${episode.name}", color = TextPrimary, fontWeight = FontWeight.SemiBold)
                    // A null or blank episode overview is left out; others are cut to two lines.
                    episode.overview?.takeIf { it.isNotBlank() }?.let { Text(it, color = TextMuted, fontSize = 12.sp, maxLines = 2) }
                }
            }
        }
        if (details.similar.isNotEmpty()) MediaRow("Similar", details.similar, onClick = open)
        if (details.recommendations.isNotEmpty()) MediaRow("Recommendations", details.recommendations, onClick = open)
        Spacer(Modifier.size(24.dp))
    }
}
