/*
 * Tracks one payment form's progress: loading, error or success text, and submission.
 */
package com.evrafen.ui.viewmodel

data class SubscriptionUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isSubmitted: Boolean = false
)
