/*
 * Defines ready-made composable lambdas that callers pass into slot parameters: a two-line footer
 * for a lazy list, several icons, and icon-plus-label content for play and retry buttons. Each is
 * a stateless top-level val, so it is created once and the same instance is handed to every
 * caller. The receiver type decides where each can run: RowScope lambdas need a Row-scoped slot,
 * the LazyItemScope one needs a lazy list item, and the plain ones fit any composable slot.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.TextMuted
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary

/**
 * Matches the content type of a LazyListScope item, so it must be emitted inside a lazy list;
 * fillMaxWidth lets CenterHorizontally center both lines across the whole list width rather than
 * the text's own width.
 */
internal val homeFooterTagline: @Composable LazyItemScope.() -> Unit = { 
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The 28.dp top padding separates this footer from the item above it, while
                    // spacedBy places exactly 4.dp between this line and the next.
                    Text(
                        text = "Every movie is a journey into endless magic ✨",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Happy Streaming 🍿",
                        color = CinemaRed,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

/**
 * Having no receiver, this fits any composable slot; it and the next two icons share a 17.dp size
 * and white tint, so resizing only one makes the three look mismatched.
 */
internal val searchIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Default.Search, 
                    contentDescription = "Search", 
                    modifier = Modifier.size(17.dp), 
                    tint = Color.White 
                ) 
            }

internal val accountIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Default.Person, 
                    contentDescription = "Account / Login", 
                    modifier = Modifier.size(17.dp), 
                    tint = Color.White 
                ) 
            }

internal val settingsIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Default.Settings, 
                    contentDescription = "Settings", 
                    modifier = Modifier.size(17.dp), 
                    tint = Color.White 
                ) 
            }

/**
 * Lays out the icon, a 6.dp gap and the label left to right inside the caller's Row; both the icon
 * and the label are black, so they stay readable only on a light background.
 */
internal val playNowButtonContent: @Composable RowScope.() -> Unit = { 
                Icon(
                    Icons.Filled.PlayArrow, 
                    contentDescription = "Play",
                    modifier = Modifier.size(24.dp),
                    tint = Color.Black
                )
                Spacer(Modifier.width(6.dp))
                Text("Play Now", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }

/**
 * Uses the theme's TextPrimary instead of a fixed white, so it follows that constant if the
 * palette changes.
 */
internal val detailsIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Filled.Info, 
                    contentDescription = "Details",
                    modifier = Modifier.size(22.dp),
                    tint = TextPrimary
                )
            }

/**
 * Neither the icon nor the text sets a colour, so both take LocalContentColor from the enclosing
 * slot, and the icon falls back to Material3's default 24.dp size.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = { 
                Icon(Icons.Filled.Refresh, contentDescription = "Retry")

                                                                       Spacer(Modifier.width(6.dp))

                                                                       Text("Retry")
                                                                   }

/**
 * At 18.dp and TextMuted, this icon is smaller and dimmer than the 22.dp TextPrimary details icon.
 */
internal val dismissIcon: @Composable () -> Unit = {
                    Icon(
                        Icons.Default.Close, 
                        contentDescription = "Dismiss", 
                        modifier = Modifier.size(18.dp), 
                        tint = TextMuted 
                    )
                }
