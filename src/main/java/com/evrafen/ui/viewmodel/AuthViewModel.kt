package com.evrafen.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.evrafen.data.auth.SupabaseAuthRepository
import com.evrafen.data.auth.SupabaseUser
import com.evrafen.data.subscription.SupabaseSubscriptionRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Progress and the last failure of the auth screens' sign up / log in.
 */
data class AuthUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

/**
 * The auth screens' view model: the signed-in user comes straight from the shared auth repository.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepo = SupabaseAuthRepository.getInstance(application)
    private val subRepo = SupabaseSubscriptionRepository.getInstance(application)

    val currentUser: StateFlow<SupabaseUser?> = authRepo.currentUser

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * A guest browses without an account; nothing is signed in.
     */
    fun continueAsGuest(onDone: () -> Unit) {
        clearError()
        onDone()
    }

    fun signUp(name: String, email: String, password: String, onSuccess: () -> Unit) {
        runAuth(onSuccess) { authRepo.signUp(name.trim(), email.trim(), password) }
    }

    fun signIn(email: String, password: String, onSuccess: () -> Unit) {
        runAuth(onSuccess) { authRepo.signIn(email.trim(), password) }
    }

    fun signOut(onDone: () -> Unit) {
        viewModelScope.launch {
            authRepo.signOut()
            clearError()
            onDone()
            // The subscription status belongs to the user who just left.
            subRepo.refreshAllData(null, null)
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    private fun runAuth(onSuccess: () -> Unit, call: suspend () -> Result<SupabaseUser>) {
        viewModelScope.launch {
            _uiState.value = AuthUiState(isLoading = true)
            val result = call()
            val user = result.getOrNull()
            if (user != null) {
                _uiState.value = AuthUiState()
                onSuccess()
                // Load the new user's subscription at once rather than at the next heartbeat.
                subRepo.refreshAllData(user.id, user.email)
            } else {
                _uiState.value = AuthUiState(
                    errorMessage = result.exceptionOrNull()?.message ?: "Something went wrong. Please try again."
                )
            }
        }
    }
}
