/*
 * Drives the subscription screen through the app's whole UI under Robolectric. One test takes a
 * signed-up user through the UPI payment form: it checks the form's validation, picks a screenshot
 * through the system picker, submits, and compares the result with the row and stored object in
 * StandIns.supabase. The test then approves the payment itself and waits for the refreshed status.
 * The other test shows that a guest who taps Play Now or Download lands on the subscription screen
 * with a toast, and that a direct submitPayment call is refused. StandInsRule has order 0, so as
 * the outer rule it is set up before the compose rule launches the activity.
 */
package com.evrafen.accounts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.evrafen.StandInsRule
import com.evrafen.appComposeRule
import com.evrafen.await
import com.evrafen.stubs.StandIns
import com.evrafen.ui.viewmodel.SubscriptionViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = appComposeRule()

    /**
     * Finds the single node with this exact text and presses it; onNodeWithText fails if none or
     * several match.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).press()

    @Test
    fun paymentFormRefusesBadInputThenSubmitsAPendingPaymentWithItsScreenshot() {
        val email = uniqueEmail("payer")
        signUpUser("Meera Nair", email)
        // Account / Login is matched by content description, not visible text, hence description =
        // true.
        rule.awaitText("Account / Login", description = true)
        rule.onNodeWithContentDescription("Account / Login").performClick()
        rule.awaitText("Subscription: Not subscribed")
        tap("Subscription")

        rule.awaitText("Premium Subscription")
        listOf("Premium Plan", "₹29", "Status: Not subscribed", "Pay ₹29 by UPI", "UPI ID: standin.merchant@upi",
            "Account Name: Stand-in Merchant").forEach { rule.onNodeWithText(it).assertExists() }

        tap("Submit Payment")   // payer name and UTR still blank
        rule.awaitText("Please fill in Payer Name, Email, and UTR / Transaction ID")
        rule.onNodeWithText("Payer Name").performTextInput("Meera Nair")
        // The UTR is padded to 7 characters but holds only 5 once trimmed, so the at-least-6 error
        // shows the length is measured after trimming.
        rule.onNodeWithText("UTR / Transaction ID").performTextInput(" 12345 ")
        tap("Submit Payment")
        rule.awaitText("Transaction ID / UTR must be at least 6 characters")

        // The user picks a screenshot in the system picker
        val shot = File(rule.activity.cacheDir, "upi-receipt.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        // The file exists before the tap so that the picker result below can point at real bytes.
        tap("Choose Payment Screenshot")
        // runOnIdle waits for the tap to finish, so the picker launch has been recorded on the
        // shadow activity before it is read.
        rule.runOnIdle {
            val shadow = shadowOf(rule.activity)
            val picker = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            // Delivers RESULT_OK with the file's Uri as if the user had chosen it in the picker.
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        }
        rule.awaitText("Screenshot selected")
        // The field is found by its current text, the padded UTR, and replaced with a 10-character
        // value that passes the length check.
        rule.onNodeWithText(" 12345 ").performTextReplacement("UTR2026001")
        tap("Submit Payment")
        rule.awaitText("Payment submitted successfully!")
        rule.awaitText("Status: Pending approval")

        // single fails the test if this email has no submission row, or more than one.
        val row = StandIns.supabase.rows("payment_submissions").single { it.getString("email") == email }
        assertEquals(listOf("pending", "UTR2026001", "Meera Nair"), listOf(row.getString("status"), row.getString("transaction_id"), row.getString("payer_name")))
        // Strips everything up to the public-object path, leaving the key the upload was stored
        // under.
        val stored = row.getString("screenshot_url").substringAfter("/storage/v1/object/public/")
        assertArrayEquals(shot.readBytes(), StandIns.supabase.storedObject(stored))

        // Only the reviewer's approval (the test's own call) makes the user active
        StandIns.supabase.setSubmissionStatus(email, "approved")
        // The manual refresh makes the approval visible without waiting for the background
        // refresh.
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.awaitText("Status: Active", timeout = 5_000)   // well before the 10 s background refresh
    }

    @Test
    fun gateSendsAGuestFromPlayAndDownloadToTheSubscription() {
        rule.awaitText("Play Now")
        // Several Play Now nodes exist on Home, so the first is taken.
        rule.onAllNodesWithText("Play Now").onFirst().press()
        rule.awaitText("Sign in to subscribe.")
        assertEquals("₹29 Premium Subscription required to stream", ShadowToast.getTextOfLatestToast())

        // A guest's submission is refused before anything is sent
        rule.runOnUiThread {
            // The view model is fetched for this activity and called with no screenshot, bypassing
            // the UI so that only its own guest check is tested.
            ViewModelProvider(rule.activity)[SubscriptionViewModel::class.java].submitPayment("Guest", "g@example.test", "UTR999999", null)
        }
        rule.awaitText("Please log in to submit a payment")

        rule.onNodeWithContentDescription("Back").performClick()
        rule.awaitText("Details", description = true)
        // Several titles carry a Details description; the first one is opened.
        rule.onAllNodesWithContentDescription("Details").onFirst().press()
        rule.awaitText("Download")
        tap("Download")
        rule.awaitText("Premium Subscription")
        assertEquals("₹29 Premium Subscription required to download", ShadowToast.getTextOfLatestToast())
        // From the gate, Sign In leads on to the sign-up prompt.
        rule.onNodeWithText("Sign In").press()
        rule.awaitText("Haven't signed up yet?")
    }
}
