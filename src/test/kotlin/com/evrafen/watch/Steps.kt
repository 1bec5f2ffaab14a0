package com.evrafen.watch

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.evrafen.data.auth.SupabaseAuthRepository
import com.evrafen.data.scraper.StreamScraperEngine
import com.evrafen.stubs.StandIns
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Signs a new user up through the app's auth repository; the test's own call activates them in the stand-in. */
fun activeSubscriber() {
    val email = "watch-${UUID.randomUUID().toString().take(8)}@example.test"
    runBlocking {
        SupabaseAuthRepository.getInstance(ApplicationProvider.getApplicationContext()).signUp("Watcher", email, "secret123").getOrThrow()
    }
    StandIns.supabase.activateSubscription(email)
}

/** The player of the PlayerView on screen, if any. */
fun Activity.player(): Player? {
    fun find(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)?.player
}

/**
 * Does the WebView's part of a scrape: waits (through [await]) for the session's WebView, then hands the
 * WebViewClient the session registered the requests the loaded embed page makes, on a background thread
 * as WebView does. Returns the page the session loaded.
 */
fun scraperLoads(await: (() -> Boolean) -> Unit): String {
    var view: WebView? = null
    await { StreamScraperEngine.getActiveWebView()?.also { view = it } != null }
    val webView = view!!
    val page = shadowOf(webView).lastLoadedUrl
    thread { StandIns.media.pageRequests(page).forEach { webView.pageRequest(it, page) } }.join()
    return page
}

/** Hands the WebViewClient registered on this WebView one request of the page's player. */
fun WebView.pageRequest(url: String, referer: String) {
    shadowOf(this).webViewClient.shouldInterceptRequest(this, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Referer" to referer)
    })
}
