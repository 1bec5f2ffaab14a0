/*
 * Builds the home screen from four HomeViewModel state flows: the main UI state plus
 * continue-watching, watchlist and favourites lists. Above the footer, one LazyColumn item holds a
 * Column. It contains the header actions, notices, a hero with play and list toggles, and a
 * Featured carousel that only swaps the hero. After those come the premium button,
 * continue-watching cards, OTT provider chips with their rows, the fixed media rows and a loading
 * skeleton. Taps either call the navigation lambdas or ask the view model to change state, which
 * flows back and recomposes. The file also holds the shared pieces DetailsScreen uses: MediaRow,
 * PosterCard, PosterBox, SectionTitle, ErrorBox and BackButtonRow.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrafen.R
import com.evrafen.data.db.MediaItemEntity
import com.evrafen.data.notice.SupabaseNoticeItem
import com.evrafen.data.model.MediaItemDto
import com.evrafen.ui.components.CinematicCardSkeleton
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.DarkCardBorder
import com.evrafen.ui.theme.DarkSurfaceCard
import com.evrafen.ui.theme.RatingGold
import com.evrafen.ui.theme.TextMuted
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.HomeViewModel

@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onOpenDetails: (Long, String) -> Unit,
    onStream: (MediaItemDto) -> Unit,
    onSearch: (String?) -> Unit,
    onSettings: () -> Unit,
    onSubscription: () -> Unit,
    onProfile: () -> Unit,
    onStreamEntity: (MediaItemEntity) -> Unit
) {
    // Each flow is collected separately, so a change to any one of them recomposes the screen.
    val state by viewModel.uiState.collectAsState()
    val continueWatching by viewModel.continueWatching.collectAsState()
    val watchlist by viewModel.watchlist.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    // The hero shows the carousel entry picked last, else the view model's hero item.
    var selectedHeroId by remember { mutableStateOf<Long?>(null) }
    // If the picked id is no longer among heroItems, for example after a refresh, the hero falls
    // back to state.heroItem. The choice is held with plain remember, so it does not survive
    // activity recreation.
    val hero = state.heroItems.firstOrNull { it.id == selectedHeroId } ?: state.heroItem
    // Maps an item to the id and media-type pair that onOpenDetails expects; the hero and all
    // poster rows except Featured use it.
    val open: (MediaItemDto) -> Unit = { onOpenDetails(it.id, it.resolvedMediaType) }

    // The "home_list" tag lets UI tests locate this list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(DarkBackground).testTag("home_list")
    ) {
        // Everything above the footer is one item, so every row is composed and found by its text.
        item {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight takes the spare width, pushing the four icon buttons to the right
                    // edge.
                    Text(
                        stringResource(R.string.app_name),
                        color = CinemaRed,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f)
                    )
                    // Refresh passes isRefresh = true; the thin bar below shows while
                    // state.isRefreshing holds.
                    IconButton(onClick = { viewModel.loadHomeData(isRefresh = true) }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White)
                    }
                    // Search opens with a null argument, that is, with no preset query.
                    IconButton(onClick = { onSearch(null) }, content = searchIcon)
                    IconButton(onClick = onProfile, content = accountIcon)
                    IconButton(onClick = onSettings, content = settingsIcon)
                }
                if (state.isRefreshing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = CinemaRed)
                }
                // Retry calls loadHomeData with its defaults, unlike the refresh button, which
                // passes isRefresh = true.
                state.errorMessage?.let { message ->
                    ErrorBox(message = message, onRetry = { viewModel.loadHomeData() })
                }
                // Each notice is dismissed through the view model by its id; the card goes away
                // once the notice leaves state.notices.
                state.notices.forEach { notice ->
                    NoticeCard(notice) { viewModel.dismissNotice(notice.id) }
                }
                if (hero != null) {
                    // Watchlist and favourite flags are found by scanning both lists for the
                    // hero's id on each recomposition.
                    HeroSection(
                        hero = hero,
                        inWatchlist = watchlist.any { it.tmdbId == hero.id },
                        isFavorite = favorites.any { it.tmdbId == hero.id },
                        onPlay = { onStream(hero) },
                        onDetails = { open(hero) },
                        onToggleFavorite = { viewModel.toggleFavorite(hero) },
                        onToggleWatchlist = { viewModel.toggleWatchlist(hero) }
                    )
                }
                if (state.heroItems.isNotEmpty()) {
                    // A tap here only changes which item the hero shows; it does not open details.
                    MediaRow("Featured", state.heroItems) { selectedHeroId = it.id }
                }
                // The premium button is shown in every state.
                Button(
                    onClick = onSubscription,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CinemaRed)
                ) {
                    Text("Go Premium", color = Color.White, fontWeight = FontWeight.Bold)
                }
                if (continueWatching.isNotEmpty()) {
                    SectionTitle("Continue Watching")
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Each card resumes through onStreamEntity with the stored entity rather
                        // than a DTO.
                        continueWatching.forEach { entity ->
                            ContinueWatchingCard(entity) { onStreamEntity(entity) }
                        }
                    }
                }
                // The title is always shown, even if the provider list is empty.
                SectionTitle("Streaming On")
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Chips are matched by provider id, so the selected provider stays highlighted
                    // across new provider instances with the same id.
                    state.availableOttProviders.forEach { provider ->
                        FilterChip(
                            selected = provider.id == state.selectedOttProvider.id,
                            onClick = { viewModel.selectOttProvider(provider) },
                            label = { Text(provider.name) }
                        )
                    }
                }
                // The provider with id "all" hides its tagline and the OTT loading bar.
                if (state.selectedOttProvider.id != "all") {
                    Text(
                        state.selectedOttProvider.tagLine,
                        color = TextMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                    )
                    if (state.isOttLoading) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = CinemaRed)
                    }
                }
                // Row order is fixed here, with genre sections appended last. The first two titles
                // take the provider name, so a provider named "X" gives "X Movies" and "X TV
                // Shows".
                val rows = listOf(
                    "${state.selectedOttProvider.name} Movies" to state.ottMovies,
                    "${state.selectedOttProvider.name} TV Shows" to state.ottTvShows,
                    "Trending Now" to state.trendingMovies,
                    "Top 10 Today" to state.top10Trending,
                    "Hollywood Hits" to state.hollywoodMovies,
                    "Bollywood Blockbusters" to state.bollywoodMovies,
                    "South Indian Hits" to state.southIndianMovies,
                    "Popular Movies" to state.popularMovies,
                    "Top Rated Movies" to state.topRatedMovies,
                    "Now Playing" to state.nowPlayingMovies,
                    "Upcoming" to state.upcomingMovies,
                    "Popular TV Shows" to state.popularTv,
                    "Top Rated TV Shows" to state.topRatedTv
                ) + state.genreSections.map { it.genre.name to it.items }
                // Empty lists are skipped, so a row appears only once its items arrive.
                rows.filter { it.second.isNotEmpty() }.forEach { (title, items) ->
                    MediaRow(title, items, onClick = open)
                }
                // Three skeleton cards, sized like PosterCard posters, trail the rows while a load
                // runs.
                if (state.isLoading) {
                    Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        repeat(3) { CinematicCardSkeleton(width = 110.dp, height = 165.dp) }
                    }
                }
            }
        }
        // The footer is a separate lazy item after the main block.
        item(content = homeFooterTagline)
    }
}

/**
 * Shows one notice with its badge, title and message; the dismiss button calls onDismiss.
 */
@Composable
private fun NoticeCard(notice: SupabaseNoticeItem, onDismiss: () -> Unit) {
    // Clip comes before background so the fill is rounded. The border draws on the same 12.dp
    // shape, and the last padding insets the text inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(DarkSurfaceCard)
            .border(1.dp, DarkCardBorder, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(notice.getDisplayBadge(), color = CinemaRed, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(notice.title, color = TextPrimary, fontWeight = FontWeight.Bold)
            Text(notice.message, color = TextSecondary, fontSize = 13.sp)
        }
        IconButton(onClick = onDismiss, content = dismissIcon)
    }
}

/**
 * Holds no state of its own; membership flags and every action come from HomeScreen.
 */
@Composable
private fun HeroSection(
    hero: MediaItemDto,
    inWatchlist: Boolean,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onDetails: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleWatchlist: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        PosterBox(hero.id, hero.displayTitle, Modifier.fillMaxWidth().height(200.dp), fontSize = 22)
        Spacer(Modifier.size(8.dp))
        // The rating part is never blank, so a score of 0 still shows as "★ 0.0", unlike
        // PosterCard, which hides it.
        Text(
            listOf(hero.displayYear, "★ %.1f".format(hero.ratingScore)).filter { it.isNotBlank() }.joinToString("  •  "),
            color = RatingGold,
            fontSize = 12.sp
        )
        // A null or blank overview is left out; others are cut with an ellipsis after three lines.
        hero.overview?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = TextSecondary, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.size(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onPlay,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                content = playNowButtonContent
            )
            // The details icon opens this title's details through onDetails.
            IconButton(onClick = onDetails, content = detailsIcon)
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (isFavorite) "Remove from Favorites" else "Add to Favorites",
                    tint = CinemaRed
                )
            }
        }
        OutlinedButton(onClick = onToggleWatchlist) {
            Text(if (inWatchlist) "Remove from Watchlist" else "Add to Watchlist", color = TextPrimary)
        }
    }
}

/**
 * Shows a 160 × 90.dp placeholder, a progress bar from progressFraction and, for "tv" entries
 * only, the last watched season and episode.
 */
@Composable
private fun ContinueWatchingCard(entity: MediaItemEntity, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(160.dp)
            .clickable(onClickLabel = "Play", onClick = onClick)
    ) {
        PosterBox(entity.tmdbId, entity.title, Modifier.size(160.dp, 90.dp))
        // The lambda form of progress reads the fraction at draw time rather than during
        // composition.
        LinearProgressIndicator(
            progress = { entity.progressFraction },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = CinemaRed
        )
        if (entity.mediaType == "tv") {
            Text("S${entity.lastWatchedSeason} E${entity.lastWatchedEpisode}", color = TextMuted, fontSize = 11.sp)
        }
    }
}

/**
 * A titled row of poster placeholders; a click on one calls onClick with it.
 */
@Composable
internal fun MediaRow(title: String, items: List<MediaItemDto>, onClick: (MediaItemDto) -> Unit) {
    // All items compose at once inside a horizontally scrolled Row, not a lazy row.
    Column(modifier = Modifier.fillMaxWidth()) {
        SectionTitle(title)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items.forEach { item -> PosterCard(item) { onClick(item) } }
        }
    }
}

/**
 * The caption leaves out the rating when it is 0 or below. For example, year 2020 with 6.54 gives
 * "2020  ★ 6.5", while year 2020 with a 0 score gives "2020".
 */
@Composable
internal fun PosterCard(item: MediaItemDto, onClick: () -> Unit) {
    Column(modifier = Modifier.width(110.dp).clickable(onClick = onClick)) {
        PosterBox(item.id, item.displayTitle, Modifier.size(110.dp, 165.dp))
        Text(
            listOf(item.displayYear, if (item.ratingScore > 0) "★ %.1f".format(item.ratingScore) else "")
                .filter { it.isNotBlank() }.joinToString("  "),
            color = TextMuted,
            fontSize = 11.sp
        )
    }
}

/**
 * A poster stand-in: a box tinted from the id, holding the title.
 */
@Composable
internal fun PosterBox(id: Long, title: String, modifier: Modifier, fontSize: Int = 13) {
    // The hue is id % 360, so id 1234 gives hue 154. The same id always gets the same colour at
    // saturation 0.45 and value 0.35.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.hsv((id % 360).toFloat(), 0.45f, 0.35f))
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // A blank title leaves the box empty; longer titles stop at four lines with an ellipsis.
        if (title.isNotBlank()) Text(
            title,
            color = TextPrimary,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Every section heading uses the same 16.dp side and top padding, so headings line up with the
 * 16.dp-padded rows below them.
 */
@Composable
internal fun SectionTitle(title: String) {
    Text(
        title,
        color = TextPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
    )
}

/**
 * Centres the message above a red retry button whose content is a shared slot lambda.
 */
@Composable
internal fun ErrorBox(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = TextSecondary, textAlign = TextAlign.Center)
        Spacer(Modifier.size(8.dp))
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = CinemaRed),
            content = retryButtonContent
        )
    }
}

/**
 * The title appears only when not blank; DetailsScreen passes an empty one, so it gets just the
 * Back button.
 */
@Composable
internal fun BackButtonRow(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
        TextButton(onClick = onBack) { Text("Back", color = TextPrimary) }
        if (title.isNotBlank()) {
            Text(title, color = TextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
