/*
 * Drives the account screens through MainActivity. A guest skips the landing page, then signs up,
 * logs out, fails to log in and then succeeds, and a saved session is checked to outlive an
 * activity restart. Each test makes a fresh address with uniqueEmail, so its accounts never
 * collide with another test's. Waits go through await and awaitText, which move the compose and
 * looper clocks, because appComposeRule runs effects on a standard test dispatcher.
 */
package com.evrafen.accounts

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.evrafen.MainActivity
import com.evrafen.StandInsRule
import com.evrafen.appComposeRule
import com.evrafen.await
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = appComposeRule()

    /**
     * The account button has no text, so it is found by its content description. It is awaited
     * first so that the click never runs before the button is composed.
     */
    private fun openAccount() {
        rule.awaitText("Account / Login", description = true)
        rule.onNodeWithContentDescription("Account / Login").performClick()
    }

    @Test
    fun guestSkipsThenSignsUpLogsOutAndLogsBackIn() {
        val email = uniqueEmail("journey")
        openAccount()
        rule.await { rule.onAllNodes(hasTestTag("landing_login_button")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("landing_login_button").assertTextEquals("Login")
        rule.awaitText("Starfall Protocol")   // the poster carousel's first trending title
        rule.onNodeWithTag("skip_guest_button").performClick()
        openAccount()   // still a guest: the landing screen again
        rule.await { rule.onAllNodes(hasTestTag("landing_signup_link")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("landing_signup_link").performClick()
        rule.awaitText("Create Account")
        rule.onNodeWithText("Full Name").performTextInput("Asha Verma")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("secret123")
        rule.onNodeWithText("Sign Up").press()

        // Reaching this profile line shows that the sign-up succeeded and that the new user's
        // subscription was loaded as none.
        rule.awaitText("Subscription: Not subscribed")
        listOf("Profile", "Asha Verma", email, "Subscription", "Watchlist", "Settings").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Log Out").press()

        rule.await(10_000) { rule.hasText("Haven't signed up yet?") }
        rule.onNodeWithTag("landing_login_button").performClick()
        rule.awaitText("Welcome Back")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("wrong-password")
        rule.onNodeWithText("Log In").press()
        // The screen shows the failed sign-in's exception message, so this text comes from the
        // auth service's reply.
        rule.awaitText("Invalid login credentials")

        // The field still holds the wrong password, so it is cleared before the right one is
        // typed. The e-mail field is left as it is.
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput("secret123")
        rule.onNodeWithText("Log In").press()
        rule.awaitText("Asha Verma")
        rule.onNodeWithContentDescription("Back").performClick()
        openAccount()   // signed in: straight to the profile
        rule.awaitText("Subscription: Not subscribed")
        rule.onNodeWithText(email).assertExists()
    }

    @Test
    fun sessionSurvivesARestart() {
        val email = uniqueEmail("restart")
        signUpUser("Ravi Kumar", email)
        // Dropping the singletons and closing the activity leaves only what was written to
        // storage. The profile after relaunch must therefore come from a saved session.
        StandInsRule.resetSingletons()
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccount()
            rule.awaitText("Ravi Kumar")
            rule.onNodeWithText(email).assertExists()
            rule.onNodeWithText("Log Out").assertExists()
        }
    }
}
