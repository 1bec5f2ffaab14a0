/*
 * Checks how SupabaseSubscriptionRepository derives a user's status from subscriptions and
 * payment_submissions rows. It also checks what the repository restores from its cache when the
 * server cannot be reached, and that a rejected session token is retried with the anon key. Users
 * are signed up straight through the auth repository with no UI. Each status read resets the
 * singletons and builds a new repository, so no state carries over from an earlier read.
 */
package com.evrafen.accounts

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.evrafen.AppSettings
import com.evrafen.StandInsRule
import com.evrafen.data.auth.SupabaseUser
import com.evrafen.data.subscription.SupabaseSubscriptionRepository
import com.evrafen.data.subscription.UserSubscriptionStatus
import com.evrafen.data.subscription.UserSubscriptionStatus.ACTIVE
import com.evrafen.data.subscription.UserSubscriptionStatus.EXPIRED
import com.evrafen.data.subscription.UserSubscriptionStatus.NONE
import com.evrafen.data.subscription.UserSubscriptionStatus.PENDING
import com.evrafen.data.subscription.UserSubscriptionStatus.REJECTED
import com.evrafen.stubs.StandIns
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionRulesTest {
    @get:Rule val standIns = StandInsRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Because this is a getter, StandIns.supabase is read on each use rather than captured when
     * the test object is built.
     */
    private val supabase get() = StandIns.supabase

    /** A fresh repository (as after a restart, so no earlier heartbeat races it) refreshed for [user]. */
    private fun repoRefreshedFor(user: SupabaseUser): SupabaseSubscriptionRepository {
        // Resetting first makes getInstance build a new repository that starts from what was
        // saved. runBlocking then waits for refreshAllData to finish before any value is read.
        StandInsRule.resetSingletons()
        return SupabaseSubscriptionRepository.getInstance(app).also { runBlocking { it.refreshAllData(user.id, user.email) } }
    }

    private fun statusOf(user: SupabaseUser): UserSubscriptionStatus = repoRefreshedFor(user).userStatus.value

    private fun submission(userId: String, email: String) = supabase.insert("payment_submissions", JSONObject()
        .put("user_id", userId).put("payer_name", "Payer").put("email", email).put("transaction_id", "UTR555555"))

    @Test
    fun statusFollowsTheSubscriptionAndTheLatestSubmission() {
        val email = uniqueEmail("rules")
        val user = signUpUser("Rules", email)
        // Traced in order: no rows gives NONE, a new submission gives PENDING, and marking it
        // rejected or approved gives REJECTED or ACTIVE.
        assertEquals(NONE, statusOf(user))
        submission(user.id, email)
        assertEquals(PENDING, statusOf(user))
        supabase.setSubmissionStatus(email, "rejected")
        assertEquals(REJECTED, statusOf(user))
        supabase.setSubmissionStatus(email, "approved")
        assertEquals(ACTIVE, statusOf(user))

        // An approved payment sent under this e-mail from another account counts too
        val byMail = uniqueEmail("bymail")
        val other = signUpUser("By Mail", byMail)
        // The row's user_id belongs to no real account, so only the e-mail match can make this
        // user ACTIVE.
        submission("someone-else", byMail)
        supabase.setSubmissionStatus(byMail, "approved")
        assertEquals(ACTIVE, statusOf(other))

        val subscriber = uniqueEmail("sub")
        val active = signUpUser("Subscriber", subscriber)
        supabase.activateSubscription(subscriber)
        assertEquals(ACTIVE, statusOf(active))

        val lapsed = uniqueEmail("lapsed")
        val expired = signUpUser("Lapsed", lapsed)
        supabase.activateSubscription(lapsed, days = -1)
        assertEquals(EXPIRED, statusOf(expired))
    }

    @Test
    fun cachedStatusAndPaymentDetailsAreRestoredAtStartWhileSupabaseIsUnreachable() {
        val email = uniqueEmail("cached")
        val user = signUpUser("Cached", email)
        supabase.activateSubscription(email)
        assertEquals(ACTIVE, statusOf(user))

        val online = AppSettings.supabaseUrl
        // Binding port 0 and closing the socket yields a free local port with nothing listening on
        // it, so every request to this URL fails to connect.
        AppSettings.supabaseUrl = "http://localhost:${ServerSocket(0).use { it.localPort }}"
        try {
            val repo = repoRefreshedFor(user)
            assertEquals(ACTIVE, repo.userStatus.value)
            // The server is unreachable, so this UPI id can only come from the cache written by
            // the earlier online read.
            assertEquals("standin.merchant@upi", repo.paymentSettings.value.upiId)
        } finally {
            AppSettings.supabaseUrl = online
        }
    }

    @Test
    fun rejectedSessionTokenIsRetriedWithTheAnonKey() {
        val email = uniqueEmail("revoked")
        val user = signUpUser("Revoked", email)
        supabase.activateSubscription(email)
        supabase.revokeTokens()   // the session's token now answers 401
        val repo = repoRefreshedFor(user)
        // ACTIVE despite the 401 shows that the request was repeated with the anon key.
        assertEquals(ACTIVE, repo.userStatus.value)

        val shot = File(app.cacheDir, "receipt.png").apply { writeBytes(byteArrayOf(7, 7, 7)) }
        val result = runBlocking { repo.submitManualPayment(user.id, "Revoked", email, "UTR777777", Uri.fromFile(shot)) }
        assertEquals("pending", result.getOrThrow().status)
        val row = supabase.rows("payment_submissions").single { it.getString("email") == email }
        // The part of screenshot_url after /public/ is the storage key, and the object it names
        // must hold the uploaded file's bytes.
        assertArrayEquals(shot.readBytes(), supabase.storedObject(row.getString("screenshot_url").substringAfter("/public/")))
    }
}
