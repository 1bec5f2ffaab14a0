/*
 * Covers two flows. On Home, active notices are listed newest first, an inactive one is left out,
 * and a dismissal is kept across a restart. In Settings, the check first reports no update, then
 * finds a newly inserted release, downloads its APK into the app's files and hands it to the
 * package installer through a content URI.
 */
package com.evrafen.accounts

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.evrafen.MainActivity
import com.evrafen.StandInsRule
import com.evrafen.appComposeRule
import com.evrafen.await
import com.evrafen.stubs.StandIns
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoticesAndSettingsTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = appComposeRule()

    private fun tap(text: String) = rule.onNodeWithText(text).press()

    @Test
    fun homeShowsActiveNoticesNewestFirstAndADismissedOneStaysHidden() {
        rule.awaitText("Version 1.0 is out")
        // Each title's top edge is read in root coordinates, so a smaller value means the title is
        // drawn higher.
        val top = { title: String -> rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Version 1.0 is out") < top("Welcome to the new season"))
        listOf("NEW UPDATE", "SPECIAL", "Open Settings and check for updates.").forEach { rule.onNodeWithText(it).assertExists() }
        // This notice is expected to be left out of the active list.
        assertFalse(rule.hasText("Scheduled maintenance"))

        rule.onAllNodesWithContentDescription("Dismiss").onFirst().performClick()
        rule.await(5_000) { !rule.hasText("Version 1.0 is out") }
        rule.onNodeWithText("Welcome to the new season").assertExists()

        // After the reset and the relaunch, the dismissed notice must still be hidden. The
        // dismissal therefore has to be stored, not only held in memory.
        StandInsRule.resetSingletons()
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.awaitText("Welcome to the new season")
            assertFalse(rule.hasText("Version 1.0 is out"))
        }
    }

    @Test
    fun settingsFindsNoUpdateThenDownloadsANewerOneForTheInstallerAndLogsOut() {
        signUpUser("Settings User", uniqueEmail("settings"))
        rule.awaitText("Settings", description = true)
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.awaitText("Check for Updates")
        tap("Check for Updates")
        // When the server has no newer release, the check ends in this toast.
        rule.await(10_000) { ShadowToast.getTextOfLatestToast() == "Your app is up to date! ✨" }

        // Inserting version_code 5 makes the next check offer 1.1. The first check found nothing
        // newer, so the installed code is below 5.
        StandIns.supabase.insert("app_updates", JSONObject().put("version_code", 5).put("version_name", "1.1")
            .put("release_notes", "Faster start-up.").put("apk_url", "{{SUPABASE}}/storage/v1/object/public/app-updates/app-release-4.apk"))
        tap("Check for Updates")
        rule.awaitText("Version 1.1 is available")
        rule.onNodeWithText("Faster start-up.").assertExists()
        tap("Download & Install")
        rule.awaitText("Download complete")

        val started = shadowOf(RuntimeEnvironment.getApplication())
        // The installer intent may start after the download text appears, so it is polled for up
        // to 10 seconds.
        rule.await(10_000) { started.peekNextStartedActivity() != null }
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is exposed through the app's FileProvider authority. Its path maps to
        // updates/update.apk under filesDir, which the next line reads.
        assertEquals("content://com.evrafen.fileprovider/files/updates/update.apk", install.data.toString())
        val apk = File(rule.activity.filesDir, "updates/update.apk").readBytes()
        // The saved bytes must match the stored object exactly, so a short or corrupted download
        // fails here.
        assertArrayEquals(StandIns.supabase.storedObject("app-updates/app-release-4.apk"), apk)

        tap("Log Out")
        rule.awaitText("Haven't signed up yet?")
    }
}
