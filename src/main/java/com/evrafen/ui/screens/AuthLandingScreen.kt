/*
 * Draws the landing screen shown before sign-in: a poster carousel, a branded welcome card pinned
 * to the bottom, and a guest "Skip" pill in the top corner. The screen keeps no state of its own.
 * Login and sign-up taps call the navigation callbacks directly. The guest tap goes through
 * AuthViewModel.continueAsGuest, which is given the onContinueAsGuest callback rather than the
 * screen calling it itself. Test tags on the three tappable elements let UI tests find them.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrafen.R
import com.evrafen.ui.components.HeroPosterCarousel
import com.evrafen.ui.theme.BingedGold
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.DarkSurfaceVariant
import com.evrafen.ui.theme.GlassBorder
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.AuthViewModel

/**
 * NOTTIV Landing — poster carousel on top, logo, tagline, login button and
 * sign-up link at the bottom, and a guest skip pill in the top corner.
 */
@Composable
fun AuthLandingScreen(
    viewModel: AuthViewModel,
    onNavigateToLogin: () -> Unit,
    onNavigateToSignUp: () -> Unit,
    onContinueAsGuest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Box children stack in declaration order, so the carousel is drawn first, the welcome card
    // over it, and the skip pill last, keeping the pill above both wherever they overlap.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DarkBackground)
    ) {
        // ── Poster hero ──────────────────────────────────────────────
        HeroPosterCarousel(
            modifier = Modifier.fillMaxWidth(),
            height = 380.dp
        )

        // ── Bottom welcome card ──────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the height is fixed at 56dp, so the image width follows the drawable's
                // aspect ratio.
                androidx.compose.foundation.Image(
                    painter = painterResource(id = R.drawable.ic_nottiv_logo),
                    contentDescription = "NOTTIV Logo",
                    modifier = Modifier.height(56.dp)
                )
            }

            // From here down the gaps are 10, 34, 20 and 8dp. Together with the Column's 24dp
            // vertical padding, they set how far up from the navigation bar the card reaches.
            Spacer(Modifier.height(10.dp))

            // The explicit newline fixes where the two-line tagline breaks. The 16dp side padding
            // narrows the text beyond the Column's 28dp padding.
            Text(
                text = "Your ultimate destination for movies,\nseries and entertainment streaming",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = TextSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp
            )

            // This wider gap separates the branding text from the call-to-action button.
            Spacer(Modifier.height(34.dp))

            // Login button
            Button(
                onClick = onNavigateToLogin,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .shadow(
                        elevation = 14.dp,
                        shape = RoundedCornerShape(14.dp),
                        spotColor = BingedGold
                    )
                    .testTag("landing_login_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BingedGold,
                    contentColor = Color(0xFF141005)
                )
            ) {
                // The button's content comes from loginButtonLabel(), so changing the label text
                // or icon happens there, not in this screen.
                loginButtonLabel()
            }

            // This gap separates the primary login button from the secondary sign-up link.
            Spacer(Modifier.height(20.dp))

            // "Haven't signed up yet? Sign Up"
            val signUpText = buildAnnotatedString {
                // Both spans use 13sp so the line keeps an even size. Only colour and weight set
                // the prompt apart from the action word.
                withStyle(SpanStyle(color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Normal)) {
                    append("Haven't signed up yet? ")
                }
                // "Sign Up" is styled in the accent gold and bold, but styling alone does not make
                // it a separate target.
                withStyle(SpanStyle(color = BingedGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)) {
                    append("Sign Up")
                }
            }
            // The click handler sits on the whole Text, so tapping either span opens sign-up.
            // Because clickable comes before padding(8.dp), the 8dp margin is also part of the
            // touch area.
            Text(
                text = signUpText,
                modifier = Modifier
                    .clickable { onNavigateToSignUp() }
                    .padding(8.dp)
                    .testTag("landing_signup_link"),
                textAlign = TextAlign.Center
            )

            // This trailing spacer leaves a small margin between the link and the bottom padding.
            Spacer(Modifier.height(8.dp))
        }

        // ── Top skip pill (Browse as Guest) ──────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Clip comes first so the background, border and click ripple all follow the 20dp
            // rounded shape. Clickable comes before padding, so the whole pill, padding included,
            // responds to taps.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(DarkSurfaceVariant.copy(alpha = 0.85f))
                    .border(1.dp, GlassBorder, RoundedCornerShape(20.dp))
                    .clickable { viewModel.continueAsGuest(onContinueAsGuest) }
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("skip_guest_button")
            ) {
                // spacedBy(6.dp) puts a fixed 6dp gap between the label and the arrow, whatever
                // their widths.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = "Skip",
                        color = TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The auto-mirrored arrow flips direction in right-to-left layouts, so it
                    // keeps pointing forward in reading order.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = "Skip",
                        modifier = Modifier.size(14.dp),
                        tint = BingedGold
                    )
                }
            }
        }
    }
}
