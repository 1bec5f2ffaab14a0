/*
 * Builds the login screen and the account building blocks that other screens in this package
 * reuse. LoginScreen keeps the typed email and password in saveable local state and reads errors
 * and loading from AuthViewModel.uiState. It sends the credentials to signIn together with the
 * navigation callback to run. AuthScreenFrame lays out the top bar, the heading and a scrolling
 * form column. AuthTextField, AuthErrorText and AuthSubmitButton fill that column with a matched
 * style. ProfileScreen also uses AccountTopBar on its own.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrafen.ui.theme.AuthInputBg
import com.evrafen.ui.theme.AuthInputBorder
import com.evrafen.ui.theme.AuthInputBorderFocused
import com.evrafen.ui.theme.BingedGold
import com.evrafen.ui.theme.CinemaRedBright
import com.evrafen.ui.theme.DarkBackground
import com.evrafen.ui.theme.TextPrimary
import com.evrafen.ui.theme.TextSecondary
import com.evrafen.ui.viewmodel.AuthViewModel

@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onNavigateToProfile: () -> Unit,
    onNavigateToSignUp: () -> Unit,
    onBack: () -> Unit,
    onSkip: () -> Unit
) {
    // uiState supplies errorMessage for AuthErrorText and isLoading for the submit button.
    val uiState by authViewModel.uiState.collectAsState()
    // rememberSaveable keeps both fields through configuration changes such as rotation, so the
    // user does not retype them.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // An error left by the other auth screen is not shown here.
    LaunchedEffect(Unit) { authViewModel.clearError() }

    // Skip goes through authViewModel.continueAsGuest, which receives onSkip, instead of calling
    // onSkip directly.
    AuthScreenFrame(
        title = "Welcome Back",
        subtitle = "Log in to your account",
        onBack = onBack,
        onSkip = { authViewModel.continueAsGuest(onSkip) }
    ) {
        AuthTextField(email, { email = it }, "Email", KeyboardType.Email)
        // Passing KeyboardType.Password both picks the password keyboard and makes AuthTextField
        // mask the characters.
        AuthTextField(password, { password = it }, "Password", KeyboardType.Password)
        AuthErrorText(uiState.errorMessage)
        // While uiState.isLoading is true, the button is disabled and shows a spinner, so it
        // cannot be tapped again during that time.
        AuthSubmitButton("Log In", uiState.isLoading) {
            // The fields are passed exactly as typed. Nothing here trims or checks them before
            // signIn.
            authViewModel.signIn(email, password, onNavigateToProfile)
        }
        TextButton(onClick = onNavigateToSignUp) {
            Text("Don't have an account? Sign Up", color = BingedGold)
        }
    }
}

/** Top bar with Back and Skip, then a title and the screen's fields in a scrolling column. */
@Composable
internal fun AuthScreenFrame(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onSkip: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The background comes before statusBarsPadding, so the dark color fills behind the status bar
    // while the content starts below it. verticalScroll lets the form scroll when the keyboard or
    // a short screen leaves too little room.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        // The bar's title is empty because the frame shows its own large title below. Skip is
        // placed in the bar's actions slot.
        AccountTopBar(title = "", onBack = onBack) {
            TextButton(onClick = onSkip) { Text("Skip", color = TextPrimary) }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // These spacers add to the 14.dp spacedBy gaps, giving extra room above the title and
            // below the subtitle.
            Spacer(Modifier.height(24.dp))
            Text(title, color = TextPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = TextSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            // Content runs in the inner column's scope, so every field gets the 28.dp side
            // padding, the 14.dp gaps and center alignment.
            content()
        }
    }
}

/** A back arrow, a title and the screen's own actions at the end. */
@Composable
internal fun AccountTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextPrimary)
        }
        // weight(1f) keeps the actions at the row's end even when the title is empty, as in
        // AuthScreenFrame.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        actions()
    }
}

@Composable
internal fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedContainerColor = AuthInputBg,
            unfocusedContainerColor = AuthInputBg,
            focusedBorderColor = AuthInputBorderFocused,
            unfocusedBorderColor = AuthInputBorder,
            focusedLabelColor = BingedGold,
            unfocusedLabelColor = TextSecondary,
            cursorColor = BingedGold
        )
    )
}

@Composable
internal fun AuthErrorText(message: String?) {
    // With a null message nothing is emitted, so the parent column adds no extra gap for it.
    if (message != null) {
        Text(message, color = CinemaRedBright, fontSize = 13.sp)
    }
}

@Composable
internal fun AuthSubmitButton(label: String, isLoading: Boolean, onClick: () -> Unit) {
    // The 22.dp spinner fits inside the 54.dp button height, so the button does not resize when
    // loading starts or ends. The spinner uses the same dark color as the label.
    Button(
        onClick = onClick,
        enabled = !isLoading,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BingedGold, contentColor = Color(0xFF141005))
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color(0xFF141005), strokeWidth = 2.dp)
        } else {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
