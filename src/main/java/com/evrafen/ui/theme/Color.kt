/*
 * Declares the app palette as Compose colors written as 0xAARRGGBB, grouped by role; several of
 * them feed the dark Material color scheme.
 */
package com.evrafen.ui.theme

import androidx.compose.ui.graphics.Color

// ── Vibrant Crimson Red (primary) ──
val CinemaRed = Color(0xFFE50914)
val CinemaRedDark = Color(0xFF9E060E)
val CinemaRedBright = Color(0xFFFF2E3D)
/**
 * Same RGB as CinemaRed with alpha 0x33, about 20% opacity, for a see-through glow.
 */
val CinemaRedGlow = Color(0x33E50914)

// ── Deep Dark Backgrounds ──
val DarkBackground = Color(0xFF050505)
val DarkSurface = Color(0xFF0A0A0A)
val DarkSurfaceVariant = Color(0xFF141414)
val DarkSurfaceCard = Color(0xFF111217)
val DarkSurfaceElevated = Color(0xFF181920)
/**
 * White at alpha 0x1F, about 12%, so borders stay faint on dark surfaces.
 */
val DarkCardBorder = Color(0x1FFFFFFF)

// ── Glassmorphism Accent ──
val GlassWhite = Color(0x1AFFFFFF)
val GlassWhiteActive = Color(0x33FFFFFF)
val GlassBorder = Color(0x24FFFFFF)

// ── Gold / Star (rating, accents) ──
val RatingGold = Color(0xFFFFB800)
val LiveBadgeGreen = Color(0xFF00E676)

// ── Binged Gold ──
val BingedGold = Color(0xFFF7B928)
val BingedGoldLight = Color(0xFFFFD45E)
val BingedGoldDark = Color(0xFFD69A12)
val BingedGoldGlow = Color(0x33F7B928)

// ── Auth Input ──
val AuthInputBg = Color(0xFF0C0D10)
/**
 * Gold border at alpha 0x38; the focused variant uses the same gold fully opaque.
 */
val AuthInputBorder = Color(0x38F7B928)
val AuthInputBorderFocused = Color(0xFFF7B928)

// ── Text ──
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFB3B3B3)
val TextMuted = Color(0xFF737373)

// ── Shimmer ──
val ShimmerBase = Color(0xFF141416)
val ShimmerHighlight = Color(0xFF242630)
