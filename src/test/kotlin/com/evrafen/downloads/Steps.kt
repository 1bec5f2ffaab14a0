package com.evrafen.downloads

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.evrafen.await
import com.evrafen.data.auth.SupabaseAuthRepository
import com.evrafen.data.db.AppDatabase
import com.evrafen.data.db.DownloadEntity
import com.evrafen.data.download.CinestreamDownloadService
import com.evrafen.data.scraper.StreamScraperEngine
import com.evrafen.data.subscription.SupabaseSubscriptionRepository
import com.evrafen.stubs.StandIns
import com.evrafen.watch.pageRequest
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

fun ComposeTestRule.has(text: String, description: Boolean = false) =
    (if (description) onAllNodesWithContentDescription(text) else onAllNodesWithText(text, substring = true))
        .fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.await(text: String, description: Boolean = false, timeout: Long = 20_000) =
    await(timeout) { has(text, description) }

fun ComposeTestRule.tap(text: String, description: Boolean = false) {
    await(text, description)
    // By the node's click action, so a node scrolled out of the small Robolectric window is still reached
    (if (description) onAllNodesWithContentDescription(text) else onAllNodesWithText(text))[0].performSemanticsAction(SemanticsActions.OnClick)
}

/** Waits for a condition on app state, letting the main looper run its posted work between the checks. */
fun ComposeTestRule.awaitState(timeout: Long = 20_000, condition: () -> Boolean) = await(timeout, condition)

/** A new user whose subscription the Supabase stand-in marks active (the test's own call), loaded by the app. */
fun activeSubscriber() = runBlocking {
    val email = "dl-${UUID.randomUUID().toString().take(8)}@example.test"
    val user = SupabaseAuthRepository.getInstance(app).signUp("Dee Loader", email, "secret123").getOrThrow()
    StandIns.supabase.activateSubscription(email)
    SupabaseSubscriptionRepository.getInstance(app).refreshAllData(user.id, user.email)
}

/**
 * The WebView's part of a scrape: hands the session's registered WebViewClient the requests the embed
 * page's player makes, read from the stand-in's page ([pick] keeps some of them).
 */
fun ComposeTestRule.pageMakesRequests(pick: (List<String>) -> List<String> = { it }) {
    awaitState { StreamScraperEngine.getActiveWebView() != null }
    val webView = StreamScraperEngine.getActiveWebView()!!
    pick(StandIns.media.pageRequests(StreamScraperEngine.currentSession!!.embedUrl)).forEach {
        webView.pageRequest(it, webView.url.orEmpty())
    }
}

/** The host's part of a download: runs the service the app asked to start; the rest is the app's. */
fun ComposeTestRule.runStartedDownloadService() {
    awaitState { shadowOf(app).peekNextStartedService() != null }
    Robolectric.buildService(CinestreamDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
}

fun downloads(): List<DownloadEntity> = runBlocking { AppDatabase.getInstance(app).mediaDao().getAllDownloads().first() }

fun served(path: String): ByteArray = URL(StandIns.media.baseUrl + path).readBytes()
