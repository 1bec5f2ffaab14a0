/*
 * A full-screen dark box with the app name centred in red, driven by a one-shot timer.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evrafen.R
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.DarkBackground
import kotlinx.coroutines.delay

/**
 * Shows the app name for a moment, then hands over to onSplashFinished.
 */
@Composable
fun SplashScreen(onSplashFinished: () -> Unit) {
    // Keyed on Unit, so recomposition never restarts the timer. If the splash leaves composition
    // first, the delay is cancelled and onSplashFinished is not called.
    LaunchedEffect(Unit) {
        delay(1500)
        onSplashFinished()
    }
    Box(
        modifier = Modifier.fillMaxSize().background(DarkBackground),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = CinemaRed,
            fontSize = 40.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
