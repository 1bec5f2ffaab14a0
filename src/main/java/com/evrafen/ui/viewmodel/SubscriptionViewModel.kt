/*
 * Connects the subscription screen to the auth and subscription repositories. Payment settings,
 * latest subscription and submission, user status and loading state come straight from repository
 * StateFlows, while form progress lives in a private SubscriptionUiState flow. Construction
 * triggers a refresh. submitPayment validates its input synchronously, then launches the
 * repository call and refreshes again on success. Messages stay in the UI state until
 * clearMessages is called.
 */
package com.evrafen.ui.viewmodel

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.evrafen.data.auth.SupabaseAuthRepository
import com.evrafen.data.subscription.PaymentSettingsDto
import com.evrafen.data.subscription.PaymentSubmissionDto
import com.evrafen.data.subscription.SubscriptionDto
import com.evrafen.data.subscription.SupabaseSubscriptionRepository
import com.evrafen.data.subscription.UserSubscriptionStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SubscriptionViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepo = SupabaseAuthRepository.getInstance(application)
    private val subRepo = SupabaseSubscriptionRepository.getInstance(application)

    /**
     * These flows are passed through from the repository, so every holder of the same repository
     * instance observes the same values.
     */
    val paymentSettings: StateFlow<PaymentSettingsDto> = subRepo.paymentSettings
    val latestSubscription: StateFlow<SubscriptionDto?> = subRepo.latestSubscription
    val latestSubmission: StateFlow<PaymentSubmissionDto?> = subRepo.latestSubmission
    val userStatus: StateFlow<UserSubscriptionStatus> = subRepo.userStatus
    val isDataLoading: StateFlow<Boolean> = subRepo.isLoading

    private val _uiState = MutableStateFlow(SubscriptionUiState())
    val uiState: StateFlow<SubscriptionUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // The signed-in user is read once when the coroutine starts, so a later login is only
            // seen when refresh runs again.
            val user = authRepo.currentUser.value
            if (user != null) {
                subRepo.refreshAllData(user.id, user.email)
            } else {
                // With no user, the repository is still asked to refresh, with a null id and
                // email.
                subRepo.refreshAllData(null, null)
            }
        }
    }

    fun submitPayment(
        payerName: String,
        email: String,
        transactionId: String,
        screenshotUri: Uri?
    ) {
        // All three checks run before any coroutine starts, so a rejected form never sets
        // isLoading.
        val user = authRepo.currentUser.value
        if (user == null) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please log in to submit a payment")
            return
        }
        if (payerName.isBlank() || email.isBlank() || transactionId.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please fill in Payer Name, Email, and UTR / Transaction ID")
            return
        }
        // Length is measured after trimming, so "  12345 " counts as 5 and is rejected.
        if (transactionId.trim().length < 6) {
            _uiState.value = _uiState.value.copy(errorMessage = "Transaction ID / UTR must be at least 6 characters")
            return
        }

        viewModelScope.launch {
            // Both messages are cleared so that a stale error or success message does not linger
            // beside the new result.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, successMessage = null)
            val result = subRepo.submitManualPayment(
                userId = user.id,
                payerName = payerName,
                email = email,
                transactionId = transactionId,
                screenshotUri = screenshotUri
            )
            if (result.isSuccess) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    successMessage = "Payment submitted successfully! Your payment is waiting for admin approval.",
                    isSubmitted = true
                )
                // Reload subscription data after a successful submission
                refresh()
            } else {
                // The exception's message is used when present, otherwise a generic fallback, and
                // isSubmitted is left unchanged.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = result.exceptionOrNull()?.message ?: "Failed to submit payment. Please try again."
                )
            }
        }
    }

    fun clearMessages() {
        _uiState.value = _uiState.value.copy(errorMessage = null, successMessage = null)
    }
}
