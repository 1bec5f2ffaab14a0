/*
 * Lets a user subscribe by paying by UPI outside the app and then submitting proof. The screen
 * shows the price, the status from SubscriptionViewModel with its latest submission and, for
 * signed-in users who are neither active nor pending, the payment details from paymentSettings
 * plus a form. The form fields are local rememberSaveable values that only reach the view model
 * when Submit Payment calls submitPayment. Data is refreshed once on entry and again from the
 * toolbar button.
 */
package com.evrafen.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrafen.data.subscription.UserSubscriptionStatus
import com.evrafen.ui.theme.BingedGold
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.DarkSurfaceCard
import com.evrafen.ui.theme.LiveBadgeGreen
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.AuthViewModel
import com.evrafen.ui.viewmodel.SubscriptionViewModel

/**
 * An exhaustive when over the enum with no else branch, so a new status value won't compile until
 * it gets a label here.
 */
internal fun subscriptionStatusLabel(status: UserSubscriptionStatus): String = when (status) {
    UserSubscriptionStatus.ACTIVE -> "Active"
    UserSubscriptionStatus.PENDING -> "Pending approval"
    UserSubscriptionStatus.REJECTED -> "Rejected"
    UserSubscriptionStatus.EXPIRED -> "Expired"
    UserSubscriptionStatus.NONE -> "Not subscribed"
}

@Composable
fun SubscriptionScreen(
    viewModel: SubscriptionViewModel,
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onNavigateToAuth: () -> Unit
) {
    val user by authViewModel.currentUser.collectAsState()
    val settings by viewModel.paymentSettings.collectAsState()
    val submission by viewModel.latestSubmission.collectAsState()
    val status by viewModel.userStatus.collectAsState()
    val isDataLoading by viewModel.isDataLoading.collectAsState()
    val uiState by viewModel.uiState.collectAsState()

    var payerName by rememberSaveable { mutableStateOf("") }
    // Keyed on user?.email. When the signed-in email changes, the saved value is dropped and the
    // field restarts from the new email, discarding edits; with no user it starts empty.
    var email by rememberSaveable(user?.email) { mutableStateOf(user?.email ?: "") }
    var transactionId by rememberSaveable { mutableStateOf("") }
    // Uri is Parcelable, which lets rememberSaveable keep the chosen screenshot across recreation.
    var screenshotUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // A null result, as from backing out of the picker, is ignored, so an earlier choice is kept.
    val screenshotPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) screenshotUri = uri
    }

    LaunchedEffect(Unit) {
        // Messages are cleared before refreshing, so a success or error left from an earlier visit
        // is not shown while the new data loads.
        viewModel.clearMessages()
        viewModel.refresh()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        AccountTopBar(title = "Premium Subscription", onBack = onBack) {
            IconButton(onClick = { viewModel.refresh() }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = TextPrimary)
            }
        }
        if (isDataLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = BingedGold)

        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            SubscriptionCard {
                Text("Premium Plan", color = TextSecondary, fontSize = 14.sp)
                Text("₹29", color = BingedGold, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Text("Stream and download every movie and series", color = TextSecondary, fontSize = 13.sp)
            }

            SubscriptionCard {
                Text("Status: ${subscriptionStatusLabel(status)}", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                val latest = submission
                val detail = when (status) {
                    UserSubscriptionStatus.ACTIVE -> "Your premium subscription is active. Enjoy streaming!"
                    UserSubscriptionStatus.PENDING -> "Your payment (UTR ${latest?.transactionId ?: "-"}) is waiting for admin approval."
                    // The reason is added on a new line only when present. For example, UTR 123
                    // with reason X gives "Your payment (UTR 123) was rejected." and then "Reason:
                    // X". With no submission the UTR shows as -.
                    UserSubscriptionStatus.REJECTED -> "Your payment (UTR ${latest?.transactionId ?: "-"}) was rejected." +
                        (latest?.rejectionReason?.let { "\nReason: $it" } ?: "")
                    UserSubscriptionStatus.EXPIRED -> "Your subscription has expired. Pay again to renew it."
                    UserSubscriptionStatus.NONE -> "You have no subscription yet."
                }
                Text(detail, color = TextSecondary, fontSize = 14.sp)
            }

            // There are three outcomes. Signed out shows a sign-in prompt. Signed in with
            // REJECTED, EXPIRED or NONE shows payment details and the form. ACTIVE or PENDING
            // shows neither, so no second payment can be sent from here while one awaits approval.
            if (user == null) {
                Text("Sign in to subscribe.", color = TextPrimary, fontSize = 15.sp)
                AuthSubmitButton("Sign In", false, onNavigateToAuth)
            } else if (status != UserSubscriptionStatus.ACTIVE && status != UserSubscriptionStatus.PENDING) {
                SubscriptionCard {
                    Text("Pay ₹29 by UPI", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("UPI ID: ${settings.upiId}", color = TextPrimary, fontSize = 14.sp)
                    Text("Account Name: ${settings.accountName}", color = TextPrimary, fontSize = 14.sp)
                    // Account number, IFSC and instructions are optional settings, and each line
                    // is drawn only when its value is non-null.
                    settings.accountNumber?.let { Text("Account Number: $it", color = TextPrimary, fontSize = 14.sp) }
                    settings.ifsc?.let { Text("IFSC: $it", color = TextPrimary, fontSize = 14.sp) }
                    settings.instructions?.let { Text(it, color = TextSecondary, fontSize = 13.sp) }
                }

                AuthTextField(payerName, { payerName = it }, "Payer Name")
                AuthTextField(email, { email = it }, "Email", KeyboardType.Email)
                AuthTextField(transactionId, { transactionId = it }, "UTR / Transaction ID")
                OutlinedButton(onClick = { screenshotPicker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (screenshotUri == null) "Choose Payment Screenshot" else "Screenshot selected ✓", color = BingedGold)
                }
                // This screen passes the fields as typed, and screenshotUri may still be null
                // here.
                AuthSubmitButton("Submit Payment", uiState.isLoading) {
                    viewModel.submitPayment(payerName, email, transactionId, screenshotUri)
                }
            }

            // The messages sit below every branch, so they show whether or not the form is
            // visible.
            AuthErrorText(uiState.errorMessage)
            uiState.successMessage?.let { Text(it, color = LiveBadgeGreen, fontSize = 14.sp) }
        }
    }
}

/**
 * clip comes before background, so the surface colour is drawn inside the 16dp rounded corners.
 * content runs in ColumnScope with 6dp between children.
 */
@Composable
private fun SubscriptionCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DarkSurfaceCard)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}
