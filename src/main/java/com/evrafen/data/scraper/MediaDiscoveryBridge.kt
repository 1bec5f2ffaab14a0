package com.evrafen.data.scraper

import android.webkit.JavascriptInterface

/**
 * JavaScript Bridge interface bound to the WebView.
 * Receives pushed events from injected client-side observers.
 */
@Suppress("UNUSED")
internal class MediaDiscoveryBridge(private val session: StreamScraperEngine.ScraperSession) {
    /**
     * Page JavaScript calls this on a WebView background thread, not the main thread, and headers
     * always arrive empty.
     */
    @JavascriptInterface
    fun onMediaDiscovered(url: String, method: String) {
        session.processDiscoveredUrl(url, method, emptyMap())
    }
}
