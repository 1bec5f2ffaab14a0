package com.evrafen.accounts

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.evrafen.await
import com.evrafen.data.auth.SupabaseAuthRepository
import com.evrafen.data.auth.SupabaseUser
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** Waits until a node with this text (or, with [description], this content description) is in the tree. */
fun ComposeTestRule.awaitText(text: String, description: Boolean = false, timeout: Long = 20_000) = await(timeout) {
    (if (description) onAllNodesWithContentDescription(text) else onAllNodesWithText(text, substring = true))
        .fetchSemanticsNodes().isNotEmpty()
}

fun SemanticsNodeInteractionsProvider.hasText(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun uniqueEmail(tag: String) = "$tag-${UUID.randomUUID().toString().take(8)}@example.test"

/** Signs a new user up through the app's auth repository, as the sign-up screen does. */
fun signUpUser(name: String, email: String, password: String = "secret123"): SupabaseUser = runBlocking {
    SupabaseAuthRepository.getInstance(ApplicationProvider.getApplicationContext()).signUp(name, email, password).getOrThrow()
}

/** Clicks through the node's click action, wherever it sits in a scrolled column (no scroll animation to wait for). */
fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)
