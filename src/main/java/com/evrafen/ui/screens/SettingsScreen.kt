/*
 * Shows the app version, runs an update check and the download of any update found, and offers log
 * out. The check result lives in two remembered state holders that the button hands to
 * checkForAppUpdates. Download progress comes from the update manager's shared downloadState flow,
 * so the progress area shows whatever that object reports. Both coroutines run in the
 * composition's scope.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.evrafen.BuildConfig
import com.evrafen.data.update.DownloadState
import com.evrafen.data.update.SupabaseUpdateItem
import com.evrafen.data.update.SupabaseUpdateManager
import com.evrafen.ui.theme.BingedGold
import com.evrafen.ui.theme.CinemaRedBright
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.LiveBadgeGreen
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.AuthViewModel

import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogoutNav: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Obtained from the enclosing ViewModelStoreOwner rather than passed in by the caller.
    val authViewModel: AuthViewModel = viewModel()
    val user by authViewModel.currentUser.collectAsState()
    // These use plain remember, not rememberSaveable, so the busy flag and any found update are
    // lost when the screen leaves composition or the activity is recreated.
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val availableUpdate = remember { mutableStateOf<SupabaseUpdateItem?>(null) }
    val downloadState by SupabaseUpdateManager.downloadState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        AccountTopBar(title = "Settings", onBack = onBack)
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("App version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = TextSecondary, fontSize = 14.sp)
            AuthSubmitButton("Check for Updates", isCheckingUpdate.value) {
                // Set before launching so the button shows busy at once. The state holders
                // themselves, not their values, are handed to checkForAppUpdates.
                isCheckingUpdate.value = true
                // The scope from rememberCoroutineScope is cancelled when this screen leaves
                // composition, so the coroutine running a check or download is cancelled with it.
                scope.launch { checkForAppUpdates(context, isCheckingUpdate, availableUpdate) }
            }

            availableUpdate.value?.let { update ->
                Text("Version ${update.versionName} is available", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                if (update.releaseNotes.isNotBlank()) Text(update.releaseNotes, color = TextSecondary, fontSize = 14.sp)
                // Copied to a local val because a delegated property can't be smart cast, and the
                // when below needs the cast to read progressPercent and message.
                val state = downloadState
                AuthSubmitButton("Download & Install", state is DownloadState.Downloading) {
                    scope.launch { downloadAndInstallUpdate(context, availableUpdate) }
                }
                when (state) {
                    is DownloadState.Downloading -> {
                        // The percent is scaled to the 0..1 range the indicator expects; for
                        // example, 45 becomes 0.45.
                        LinearProgressIndicator(
                            progress = { state.progressPercent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = BingedGold
                        )
                        Text("Downloading ${state.progressPercent}%", color = TextSecondary, fontSize = 13.sp)
                    }
                    is DownloadState.Error -> Text(state.message, color = CinemaRedBright, fontSize = 13.sp)
                    DownloadState.Completed -> Text("Download complete", color = LiveBadgeGreen, fontSize = 13.sp)
                    DownloadState.Idle -> Unit
                }
            }

            // Log out only appears for a signed-in user, and signOut receives onLogoutNav as its
            // callback.
            if (user != null) {
                AuthSubmitButton("Log Out", false) { authViewModel.signOut(onLogoutNav) }
            }
        }
    }
}
