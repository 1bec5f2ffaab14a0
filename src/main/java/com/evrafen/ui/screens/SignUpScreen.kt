/*
 * A sign-up form whose name, email and password live in rememberSaveable local state, so typed
 * text survives recreation. The AuthViewModel supplies only loading and error state. Sign Up hands
 * all three values and onNavigateToProfile to signUp, and Skip goes through continueAsGuest with
 * onSkip.
 */
package com.evrafen.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

import com.evrafen.ui.theme.BingedGold
import com.evrafen.ui.viewmodel.AuthViewModel

@Composable
fun SignUpScreen(
    authViewModel: AuthViewModel,
    onNavigateToProfile: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onBack: () -> Unit,
    onSkip: () -> Unit
) {
    val uiState by authViewModel.uiState.collectAsState()
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Runs once on entering composition, so an error already held in the shared uiState is not
    // shown on arrival.
    LaunchedEffect(Unit) { authViewModel.clearError() }

    // Skip is routed through the view model rather than calling onSkip directly.
    AuthScreenFrame(
        title = "Create Account",
        subtitle = "Sign up to subscribe and stream",
        onBack = onBack,
        onSkip = { authViewModel.continueAsGuest(onSkip) }
    ) {
        AuthTextField(name, { name = it }, "Full Name")
        AuthTextField(email, { email = it }, "Email", KeyboardType.Email)
        AuthTextField(password, { password = it }, "Password", KeyboardType.Password)
        AuthErrorText(uiState.errorMessage)
        AuthSubmitButton("Sign Up", uiState.isLoading) {
            authViewModel.signUp(name, email, password, onNavigateToProfile)
        }
        TextButton(onClick = onNavigateToLogin) {
            Text("Already have an account? Log In", color = BingedGold)
        }
    }
}
