/*
 * Checks a manual payment form, uploads an optional screenshot, then posts a pending payment
 * record and copies the result into the repository's shared state. It writes straight to the
 * repository's loading, latest-submission and user-status holders. Loading is set before any
 * network work and cleared in finally. The profile is ensured before the insert, and a 401 or 403
 * answer gets one retry with the anon key as bearer.
 */
package com.evrafen.data.subscription

import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CancellationException

/**
 * Encapsulates the logic for submitting a manual payment for review.
 */
internal class ManualPaymentSubmission(
    private val userId: String,
    private val payerName: String,
    private val email: String,
    private val transactionId: String,
    private val repository: SupabaseSubscriptionRepository,
    private val screenshotUri: Uri? = null
) {
    suspend fun submit(): Result<PaymentSubmissionDto> {
        if (userId.isBlank()) {
            return Result.failure(IllegalStateException("User is not authenticated"))
        }
        // isBlank treats whitespace-only input as missing; values are trimmed only when the record
        // is built.
        if (payerName.isBlank() || email.isBlank() || transactionId.isBlank()) {
            return Result.failure(IllegalArgumentException("Please fill in all required fields"))
        }

        repository._isLoading.value = true
        try {
            // 1. Upload screenshot to Supabase Storage if provided
            var screenshotUrl = ""
            if (screenshotUri != null) {
                val uploadedUrl = repository.uploadScreenshot(userId, screenshotUri)
                // A failed upload returns null without raising an error, so the payment still goes
                // through with an empty screenshot URL.
                if (uploadedUrl != null) {
                    screenshotUrl = uploadedUrl
                }
            }

            // 2. Submit payment data to Supabase Database
            val service = repository.getService()
            val apiKey = repository.authRepo.getSupabaseAnonKey()
            val authHeader = repository.getAuthHeader()
            val payment = PaymentSubmissionDto(
                userId = userId,
                amount = 29.0,
                payerName = payerName.trim(),
                email = email.trim(),
                transactionId = transactionId.trim(),
                screenshotUrl = screenshotUrl,
                status = "pending"
            )
            repository.ensureProfileExists(userId, payerName, email)

            var response = service.submitPayment(
                apiKey = apiKey,
                authorization = authHeader,
                payment = payment
            )
            // Only one retry, and only for 401 or 403; any other error code goes straight to the
            // failure branch.
            if (!response.isSuccessful && (response.code() == 401 || response.code() == 403)) {
                // Retry with the anon key as bearer token
                response = service.submitPayment(
                    apiKey = apiKey,
                    authorization = "Bearer $apiKey",
                    payment = payment
                )
            }

            // A 2xx response with an empty list counts as failure; otherwise only the first
            // returned row is kept.
            if (response.isSuccessful && !response.body().isNullOrEmpty()) {
                val submission = response.body()!!.first()
                repository._latestSubmission.value = submission
                repository._userStatus.value = UserSubscriptionStatus.PENDING
                repository.persistToLocalCache()
                return Result.success(submission)
            } else {
                return Result.failure(Exception("Payment submission failed (${response.code()})"))
            }
        } catch (e: Exception) {
            // Cancellation is rethrown rather than wrapped, and finally still clears loading.
            if (e is CancellationException) throw e
            Log.e("SupabaseSubRepo", "Submit payment error: ${e.message}", e)
            return Result.failure(e)
        } finally {
            repository._isLoading.value = false
        }
    }
}
