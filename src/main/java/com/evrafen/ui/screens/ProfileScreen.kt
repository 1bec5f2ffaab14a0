/*
 * Shows the current account, its subscription status and links to other areas. ProfileScreen
 * collects currentUser from AuthViewModel and userStatus from SubscriptionViewModel. It asks the
 * subscription model to refresh whenever the user's id changes. The shown name falls back from
 * display name to email to "Guest". Every link is drawn by ProfileLink. Log Out is the only link
 * that goes through a view model, passing onLogoutNav to signOut.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrafen.ui.theme.BingedGold
import com.evrafen.ui.theme.CinemaRed
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.DarkSurfaceCard
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.AuthViewModel
import com.evrafen.ui.viewmodel.SubscriptionViewModel

@Composable
fun ProfileScreen(
    authViewModel: AuthViewModel,
    subscriptionViewModel: SubscriptionViewModel,
    onBack: () -> Unit,
    onSubscriptionNav: () -> Unit,
    onWatchlistNav: () -> Unit,
    onSettingsNav: () -> Unit,
    onLogoutNav: () -> Unit
) {
    val user by authViewModel.currentUser.collectAsState()
    val status by subscriptionViewModel.userStatus.collectAsState()
    // Keyed on user?.id, the refresh runs on first composition and again each time the id changes,
    // including a change to or from null.
    LaunchedEffect(user?.id) { subscriptionViewModel.refresh() }

    // A blank display name is skipped. For example, a user with no display name and an email like
    // name@domain shows "name", and no user at all shows "Guest".
    val name = user?.displayName?.takeIf { it.isNotBlank() } ?: user?.email?.substringBefore("@") ?: "Guest"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        AccountTopBar(title = "Profile", onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(BingedGold),
                contentAlignment = Alignment.Center
            ) {
                // take(1) returns an empty string for an empty name instead of throwing, so the
                // avatar can safely be blank.
                Text(name.take(1).uppercase(), color = Color(0xFF141005), fontSize = 34.sp, fontWeight = FontWeight.Bold)
            }
            Text(name, color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Without a user this line is an empty string rather than being left out, so the
            // column spacing stays the same.
            Text(user?.email ?: "", color = TextSecondary, fontSize = 14.sp)
            Text("Subscription: ${subscriptionStatusLabel(status)}", color = BingedGold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))

            ProfileLink(Icons.Default.WorkspacePremium, "Subscription", TextPrimary, onSubscriptionNav)
            ProfileLink(Icons.Default.Bookmark, "Watchlist", TextPrimary, onWatchlistNav)
            ProfileLink(Icons.Default.Settings, "Settings", TextPrimary, onSettingsNav)
            // Log Out is drawn in CinemaRed to stand apart. It calls authViewModel.signOut with
            // onLogoutNav instead of navigating directly.
            ProfileLink(Icons.AutoMirrored.Filled.Logout, "Log Out", CinemaRed) { authViewModel.signOut(onLogoutNav) }
        }
    }
}

@Composable
private fun ProfileLink(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded corners. The icon has no contentDescription because the label next to it already
    // names the link.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DarkSurfaceCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Icon(icon, contentDescription = null, tint = color)
        Text(label, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
