/*
 * Shows a horizontal row of poster-shaped tiles for the repository's trending movies, one tile per
 * item. Each tile is a tinted box with the title as text. The list is fetched once when the
 * composable enters composition and starts empty. A failure leaves it empty, so the row simply
 * draws no tiles. A gradient layered over the row fades its lower half into the dark background.
 */
package com.evrafen.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrafen.data.model.MediaItemDto
import com.evrafen.data.repository.MediaRepository
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.TextPrimary

/**
 * A row of today's trending posters from TMDB, drawn as coloured boxes with their titles, fading
 * into the background at the bottom. Nothing is shown while TMDB cannot be reached.
 */
@Composable
fun HeroPosterCarousel(
    modifier: Modifier = Modifier,
    height: Dp
) {
    val context = LocalContext.current.applicationContext
    // produceState has no keys, so the fetch runs once per entry into composition, not on
    // recomposition.
    val posters by produceState(initialValue = emptyList<MediaItemDto>()) {
        // runCatching folds any fetch or parse failure into an empty list.
        value = runCatching { MediaRepository(context).getTrendingMovies().results }.getOrDefault(emptyList())
    }

    Box(modifier = modifier.height(height)) {
        LazyRow(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Item ids serve as LazyRow keys, so they must be unique within the results. Each
            // tile's hue is the id modulo 360: id 550 gives hue 190, and ids 360 apart share a
            // colour.
            items(posters, key = { it.id }) { item ->
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.hsv((item.id % 360).toFloat(), 0.45f, 0.35f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = item.displayTitle,
                        modifier = Modifier.padding(12.dp),
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        // This box is drawn after the row, so it sits on top. It is transparent down to the
        // middle, then blends to DarkBackground at the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(0.5f to Color.Transparent, 1f to DarkBackground))
        )
    }
}
