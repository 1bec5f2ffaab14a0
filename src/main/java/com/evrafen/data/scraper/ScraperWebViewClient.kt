/*
 * Finds media stream URLs in a WebView page and passes them to a scraper session by two routes:
 * injected page script and native request interception. On page start and again on page finish,
 * the client injects a script that scans media and iframe elements and hooks the media src setter,
 * fetch and XHR open. The script reports matching URLs to a page bridge object, and for a few
 * seconds it also clicks play-like elements and starts paused videos. Separately, each resource
 * request is tested against URL substrings and, on a match, handed with its headers to the
 * session's processDiscoveredUrl. Every callback first checks that its session is still the
 * engine's current one and is ACTIVE.
 */
package com.evrafen.data.scraper

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Each instance is bound to one session for its lifetime. The same guard is repeated in every
 * callback because the page callbacks run on the UI thread and request interception runs on
 * another thread, so the session state is read fresh with get() at each call rather than cached.
 */
internal class ScraperWebViewClient(private val session: StreamScraperEngine.ScraperSession) : WebViewClient() {
    
    /**
     * Injecting at navigation start gives the fetch, XHR and src hooks a chance to wrap those APIs
     * before the page's own scripts use them; requests made before the hooks exist are still seen
     * by shouldInterceptRequest.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The base call runs before the session guard, so default WebViewClient handling happens
        // even for an ended or replaced session.
        super.onPageStarted(view, url, favicon)
        
        // Ensure that we're only injecting if we are still the current active session
        if (session !== StreamScraperEngine.currentSession || session.state.get() != StreamScraperEngine.SessionState.ACTIVE) {
            // Returning here only skips injection; navigation and loading continue as normal.
            return
        }
        
        // view is nullable in the framework signature; without it there is no page to evaluate in.
        if (view != null) {
            val js = """
        (function() {
            if (window._cinestream_observer) return;
            window._cinestream_observer = true;

            function reportMedia(rawUrl, method) {
                if (!rawUrl || typeof rawUrl !== 'string') return;
                var lower = rawUrl.trim().toLowerCase();
                if (lower.startsWith('blob:') || lower.startsWith('data:') || lower.startsWith('javascript:') || lower.startsWith('file:') || lower.startsWith('content:')) return;
                try {
                    var url = new URL(rawUrl, document.baseURI).href;
                    if (window.CinemaStreamScraper) {
                        window.CinemaStreamScraper.onMediaDiscovered(url, method);
                    }
                } catch(e) {}
            }

            // 1. Observe HTMLMediaElement.src property (best-effort JS property setter hook)
            try {
                var origSrc = Object.getOwnPropertyDescriptor(HTMLMediaElement.prototype, 'src');
                if (origSrc && origSrc.set) {
                    Object.defineProperty(HTMLMediaElement.prototype, 'src', {
                        set: function(val) {
                            reportMedia(val, 'MediaElement.src');
                            return origSrc.set.apply(this, arguments);
                        },
                        get: origSrc.get
                    });
                }
            } catch(e) {}

            // 2. Helper to scan DOM elements and safely traverse same-origin iframes
            function observeDoc(doc) {
                if (!doc || doc._cinestream_doc_observed) return;
                doc._cinestream_doc_observed = true;

                scanDomInDoc(doc);

                try {
                    var observer = new MutationObserver(function(mutations) {
                        mutations.forEach(function(mut) {
                            if (mut.type === 'attributes' && mut.attributeName === 'src') {
                                scanNode(mut.target);
                            } else if (mut.type === 'childList') {
                                for (var i = 0; i < mut.addedNodes.length; i++) {
                                    var n = mut.addedNodes[i];
                                    scanNode(n);
                                    if (n.querySelectorAll) {
                                        var children = n.querySelectorAll('video, audio, source, iframe');
                                        for (var j = 0; j < children.length; j++) scanNode(children[j]);
                                    }
                                }
                            }
                        });
                    });
                    observer.observe(doc.body || doc.documentElement, { attributes: true, attributeFilter: ['src'], subtree: true, childList: true });
                } catch(e) {}
            }

            function scanIframe(iframe) {
                if (!iframe || !iframe.src) return;
                reportMedia(iframe.src, 'iframe src');
                try {
                    var doc = iframe.contentDocument || (iframe.contentWindow && iframe.contentWindow.document);
                    if (doc) {
                        observeDoc(doc);
                    }
                } catch(e) {
                    // Cross-origin SOP boundary hit - ignore safely without bypassing security
                }
            }

            function scanNode(node) {
                if (!node || !node.tagName) return;
                var t = node.tagName.toLowerCase();
                if (t === 'video' || t === 'audio') {
                    if (node.src) reportMedia(node.src, t + ' tag src');
                    if (node.currentSrc) reportMedia(node.currentSrc, t + ' tag currentSrc');
                    var sources = node.querySelectorAll('source');
                    for (var i = 0; i < sources.length; i++) {
                        if (sources[i].src) reportMedia(sources[i].src, 'source tag');
                    }
                } else if (t === 'source') {
                    if (node.src) reportMedia(node.src, 'source tag');
                } else if (t === 'iframe') {
                    scanIframe(node);
                }
            }

            function scanDomInDoc(doc) {
                try {
                    var els = doc.querySelectorAll('video, audio, source, iframe');
                    for (var i = 0; i < els.length; i++) scanNode(els[i]);
                } catch(e) {}
            }

            function scanDom() {
                scanDomInDoc(document);
            }
            scanDom();

            // 3. Observe dynamic DOM insertions safely
            try {
                var observer = new MutationObserver(function(mutations) {
                    mutations.forEach(function(mut) {
                        if (mut.type === 'attributes' && mut.attributeName === 'src') {
                            scanNode(mut.target);
                        } else if (mut.type === 'childList') {
                            for (var i = 0; i < mut.addedNodes.length; i++) {
                                var n = mut.addedNodes[i];
                                scanNode(n);
                                if (n.querySelectorAll) {
                                    var children = n.querySelectorAll('video, audio, source, iframe');
                                    for (var j = 0; j < children.length; j++) scanNode(children[j]);
                                }
                            }
                        }
                    });
                });
                observer.observe(document.body || document.documentElement, { attributes: true, attributeFilter: ['src'], subtree: true, childList: true });
            } catch(e) {}

            // 4. Filtered Fetch / XHR observation
            try {
                var origFetch = window.fetch;
                window.fetch = function() {
                    var url = arguments[0];
                    var urlStr = (typeof url === 'string') ? url : (url && url.href ? url.href : (url && url.url ? url.url : (url && url.toString ? url.toString() : '')));
                    if (urlStr) {
                        var lower = urlStr.toLowerCase();
                        if (lower.indexOf('.m3u8') !== -1 || lower.indexOf('.mpd') !== -1 || lower.indexOf('.mp4') !== -1 || lower.indexOf('.webm') !== -1 || lower.indexOf('/hls/') !== -1 || lower.indexOf('playlist') !== -1 || lower.indexOf('master') !== -1 || lower.indexOf('index') !== -1 || lower.indexOf('chunklist') !== -1 || lower.indexOf('manifest') !== -1 || lower.indexOf('/stream') !== -1) {
                            reportMedia(urlStr, 'Fetch API');
                        }
                    }
                    return origFetch.apply(this, arguments);
                };
            } catch(e) {}
            
            try {
                var origOpen = XMLHttpRequest.prototype.open;
                XMLHttpRequest.prototype.open = function(method, url) {
                    if (url) {
                        var urlStr = (typeof url === 'string') ? url : url.toString();
                        var lower = urlStr.toLowerCase();
                        if (lower.indexOf('.m3u8') !== -1 || lower.indexOf('.mpd') !== -1 || lower.indexOf('.mp4') !== -1 || lower.indexOf('.webm') !== -1 || lower.indexOf('/hls/') !== -1 || lower.indexOf('playlist') !== -1 || lower.indexOf('master') !== -1 || lower.indexOf('index') !== -1 || lower.indexOf('chunklist') !== -1 || lower.indexOf('manifest') !== -1 || lower.indexOf('/stream') !== -1) {
                            reportMedia(urlStr, 'XHR API');
                        }
                    }
                    return origOpen.apply(this, arguments);
                };
            } catch(e) {}

            // 5. Fix missing #video-container element for ibommai / allmovieland player script & trigger play clicks
            function autoTriggerPlayback() {
                try {
                    if (!document.getElementById('video-container')) {
                        var parentDiv = document.getElementById('player') || document.querySelector('.playbox') || document.getElementById('playcontainer') || document.body;
                        if (parentDiv) {
                            var vc = document.createElement('div');
                            vc.id = 'video-container';
                            parentDiv.appendChild(vc);
                        }
                    }

                    var selectors = [
                        '.playbtm', '.playbox', '.ajax-plaer-play', '#player-option-1', '#player-option-2',
                        '.dooplay_player_option', 'div[data-imdb]', 'li[data-imdb]',
                        '.play-btn', '.play-button', '.player-poster', '#player',
                        '.vjs-big-play-button', '.jw-display-icon-container',
                        'button[class*="play"]', 'div[class*="play"]', 'a[class*="play"]',
                        '.play_button', '#play', '.clickable', 'div[class*="poster"]'
                    ];
                    for (var i = 0; i < selectors.length; i++) {
                        var els = document.querySelectorAll(selectors[i]);
                        for (var j = 0; j < els.length; j++) {
                            try {
                                els[j].click();
                                var evt = new MouseEvent('click', { bubbles: true, cancelable: true, view: window });
                                els[j].dispatchEvent(evt);
                            } catch(e) {}
                        }
                    }
                    var vids = document.querySelectorAll('video');
                    for (var k = 0; k < vids.length; k++) {
                        try { if (vids[k].paused) vids[k].play(); } catch(e) {}
                    }
                } catch(e) {}
            }

            if (!window._cinestream_click_interval) {
                window._cinestream_click_interval = setInterval(autoTriggerPlayback, 1000);
                setTimeout(function() {
                    if (window._cinestream_click_interval) clearInterval(window._cinestream_click_interval);
                }, 12000);
            }
        })();
    """
            // The null callback discards the script's result; found URLs come back later through
            // the bridge object, not through this call. onPageStarted runs on the UI thread, where
            // WebView methods such as evaluateJavascript must be called.
            view.evaluateJavascript(js, null)
        }
    }
    
    /**
     * Runs the same injection after the main frame finishes loading, for pages whose DOM or bridge
     * object was not ready at start. If an earlier run already set the flag in this window, this
     * one is a no-op; if the window has no flag, this run installs every hook, scan and observer.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        
        // Uses the same identity-and-state guard as onPageStarted, so a replaced or
        // no-longer-ACTIVE session gets no second injection.
        if (session !== StreamScraperEngine.currentSession || session.state.get() != StreamScraperEngine.SessionState.ACTIVE) {
            return
        }
        
        if (view != null) {
            // Same script as in onPageStarted. Its element scan reports the src and currentSrc of
            // video and audio, their child source tags, and iframe src. It then enters iframes
            // whose document is readable and gives each document one observer, tracked by a
            // per-document flag; cross-origin frames throw or yield no document and are left
            // alone. MutationObservers rescan on src attribute changes and on added nodes plus
            // their descendants, because childList records list only top-level additions. The
            // fetch and XHR open wrappers take a URL string from a string, URL, Request or
            // toString. They report it only if it contains a token such as '.m3u8' or 'manifest',
            // then call the original unchanged.
            val js = """
        (function() {
            if (window._cinestream_observer) return;
            window._cinestream_observer = true;

            function reportMedia(rawUrl, method) {
                if (!rawUrl || typeof rawUrl !== 'string') return;
                var lower = rawUrl.trim().toLowerCase();
                if (lower.startsWith('blob:') || lower.startsWith('data:') || lower.startsWith('javascript:') || lower.startsWith('file:') || lower.startsWith('content:')) return;
                try {
                    var url = new URL(rawUrl, document.baseURI).href;
                    if (window.CinemaStreamScraper) {
                        window.CinemaStreamScraper.onMediaDiscovered(url, method);
                    }
                } catch(e) {}
            }

            // 1. Observe HTMLMediaElement.src property (best-effort JS property setter hook)
            try {
                var origSrc = Object.getOwnPropertyDescriptor(HTMLMediaElement.prototype, 'src');
                if (origSrc && origSrc.set) {
                    Object.defineProperty(HTMLMediaElement.prototype, 'src', {
                        set: function(val) {
                            reportMedia(val, 'MediaElement.src');
                            return origSrc.set.apply(this, arguments);
                        },
                        get: origSrc.get
                    });
                }
            } catch(e) {}

            // 2. Helper to scan DOM elements and safely traverse same-origin iframes
            function observeDoc(doc) {
                if (!doc || doc._cinestream_doc_observed) return;
                doc._cinestream_doc_observed = true;

                scanDomInDoc(doc);

                try {
                    var observer = new MutationObserver(function(mutations) {
                        mutations.forEach(function(mut) {
                            if (mut.type === 'attributes' && mut.attributeName === 'src') {
                                scanNode(mut.target);
                            } else if (mut.type === 'childList') {
                                for (var i = 0; i < mut.addedNodes.length; i++) {
                                    var n = mut.addedNodes[i];
                                    scanNode(n);
                                    if (n.querySelectorAll) {
                                        var children = n.querySelectorAll('video, audio, source, iframe');
                                        for (var j = 0; j < children.length; j++) scanNode(children[j]);
                                    }
                                }
                            }
                        });
                    });
                    observer.observe(doc.body || doc.documentElement, { attributes: true, attributeFilter: ['src'], subtree: true, childList: true });
                } catch(e) {}
            }

            function scanIframe(iframe) {
                if (!iframe || !iframe.src) return;
                reportMedia(iframe.src, 'iframe src');
                try {
                    var doc = iframe.contentDocument || (iframe.contentWindow && iframe.contentWindow.document);
                    if (doc) {
                        observeDoc(doc);
                    }
                } catch(e) {
                    // Cross-origin SOP boundary hit - ignore safely without bypassing security
                }
            }

            function scanNode(node) {
                if (!node || !node.tagName) return;
                var t = node.tagName.toLowerCase();
                if (t === 'video' || t === 'audio') {
                    if (node.src) reportMedia(node.src, t + ' tag src');
                    if (node.currentSrc) reportMedia(node.currentSrc, t + ' tag currentSrc');
                    var sources = node.querySelectorAll('source');
                    for (var i = 0; i < sources.length; i++) {
                        if (sources[i].src) reportMedia(sources[i].src, 'source tag');
                    }
                } else if (t === 'source') {
                    if (node.src) reportMedia(node.src, 'source tag');
                } else if (t === 'iframe') {
                    scanIframe(node);
                }
            }

            function scanDomInDoc(doc) {
                try {
                    var els = doc.querySelectorAll('video, audio, source, iframe');
                    for (var i = 0; i < els.length; i++) scanNode(els[i]);
                } catch(e) {}
            }

            function scanDom() {
                scanDomInDoc(document);
            }
            scanDom();

            // 3. Observe dynamic DOM insertions safely
            try {
                var observer = new MutationObserver(function(mutations) {
                    mutations.forEach(function(mut) {
                        if (mut.type === 'attributes' && mut.attributeName === 'src') {
                            scanNode(mut.target);
                        } else if (mut.type === 'childList') {
                            for (var i = 0; i < mut.addedNodes.length; i++) {
                                var n = mut.addedNodes[i];
                                scanNode(n);
                                if (n.querySelectorAll) {
                                    var children = n.querySelectorAll('video, audio, source, iframe');
                                    for (var j = 0; j < children.length; j++) scanNode(children[j]);
                                }
                            }
                        }
                    });
                });
                observer.observe(document.body || document.documentElement, { attributes: true, attributeFilter: ['src'], subtree: true, childList: true });
            } catch(e) {}

            // 4. Filtered Fetch / XHR observation
            try {
                var origFetch = window.fetch;
                window.fetch = function() {
                    var url = arguments[0];
                    var urlStr = (typeof url === 'string') ? url : (url && url.href ? url.href : (url && url.url ? url.url : (url && url.toString ? url.toString() : '')));
                    if (urlStr) {
                        var lower = urlStr.toLowerCase();
                        if (lower.indexOf('.m3u8') !== -1 || lower.indexOf('.mpd') !== -1 || lower.indexOf('.mp4') !== -1 || lower.indexOf('.webm') !== -1 || lower.indexOf('/hls/') !== -1 || lower.indexOf('playlist') !== -1 || lower.indexOf('master') !== -1 || lower.indexOf('index') !== -1 || lower.indexOf('chunklist') !== -1 || lower.indexOf('manifest') !== -1 || lower.indexOf('/stream') !== -1) {
                            reportMedia(urlStr, 'Fetch API');
                        }
                    }
                    return origFetch.apply(this, arguments);
                };
            } catch(e) {}
            
            try {
                var origOpen = XMLHttpRequest.prototype.open;
                XMLHttpRequest.prototype.open = function(method, url) {
                    if (url) {
                        var urlStr = (typeof url === 'string') ? url : url.toString();
                        var lower = urlStr.toLowerCase();
                        if (lower.indexOf('.m3u8') !== -1 || lower.indexOf('.mpd') !== -1 || lower.indexOf('.mp4') !== -1 || lower.indexOf('.webm') !== -1 || lower.indexOf('/hls/') !== -1 || lower.indexOf('playlist') !== -1 || lower.indexOf('master') !== -1 || lower.indexOf('index') !== -1 || lower.indexOf('chunklist') !== -1 || lower.indexOf('manifest') !== -1 || lower.indexOf('/stream') !== -1) {
                            reportMedia(urlStr, 'XHR API');
                        }
                    }
                    return origOpen.apply(this, arguments);
                };
            } catch(e) {}

            // 5. Fix missing #video-container element for ibommai / allmovieland player script & trigger play clicks
            function autoTriggerPlayback() {
                try {
                    if (!document.getElementById('video-container')) {
                        var parentDiv = document.getElementById('player') || document.querySelector('.playbox') || document.getElementById('playcontainer') || document.body;
                        if (parentDiv) {
                            var vc = document.createElement('div');
                            vc.id = 'video-container';
                            parentDiv.appendChild(vc);
                        }
                    }

                    var selectors = [
                        '.playbtm', '.playbox', '.ajax-plaer-play', '#player-option-1', '#player-option-2',
                        '.dooplay_player_option', 'div[data-imdb]', 'li[data-imdb]',
                        '.play-btn', '.play-button', '.player-poster', '#player',
                        '.vjs-big-play-button', '.jw-display-icon-container',
                        'button[class*="play"]', 'div[class*="play"]', 'a[class*="play"]',
                        '.play_button', '#play', '.clickable', 'div[class*="poster"]'
                    ];
                    for (var i = 0; i < selectors.length; i++) {
                        var els = document.querySelectorAll(selectors[i]);
                        for (var j = 0; j < els.length; j++) {
                            try {
                                els[j].click();
                                var evt = new MouseEvent('click', { bubbles: true, cancelable: true, view: window });
                                els[j].dispatchEvent(evt);
                            } catch(e) {}
                        }
                    }
                    var vids = document.querySelectorAll('video');
                    for (var k = 0; k < vids.length; k++) {
                        try { if (vids[k].paused) vids[k].play(); } catch(e) {}
                    }
                } catch(e) {}
            }

            if (!window._cinestream_click_interval) {
                window._cinestream_click_interval = setInterval(autoTriggerPlayback, 1000);
                setTimeout(function() {
                    if (window._cinestream_click_interval) clearInterval(window._cinestream_click_interval);
                }, 12000);
            }
        })();
    """
            // Evaluating the script also starts its playback loop. Every 1000 ms it adds an empty
            // div with id 'video-container' if none exists, under the first of #player, .playbox,
            // #playcontainer or body. It clicks each element matching each listed selector, with
            // both click() and a dispatched bubbling MouseEvent, and calls play() on paused
            // videos. A timeout clears the interval at 12000 ms, so about twelve passes run. An
            // element matched by several selectors is clicked once per matching selector, with two
            // events each time. The interval id stays on window, so the loop is not restarted in
            // that window.
            view.evaluateJavascript(js, null)
        }
    }
    
    /**
     * The WebView calls this for every resource request, including subresources and frame
     * requests, on a thread other than the UI thread, so processDiscoveredUrl also runs on that
     * thread. It never supplies a response: both exits return the base result, which lets the
     * WebView fetch the resource itself. The URL matching therefore only observes and never
     * changes what the page loads.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (session !== StreamScraperEngine.currentSession || session.state.get() != StreamScraperEngine.SessionState.ACTIVE) {
            // An inactive or replaced session still defers to the base handler, so loading is
            // unaffected.
            return super.shouldInterceptRequest(view, request)
        }
        
        // A null request or URL becomes an empty string, which the blank check then skips.
        val reqUrl = request?.url?.toString() ?: ""
        if (reqUrl.isNotBlank()) {
            val reqUrlLower = reqUrl.lowercase()
            
            val path = try { Uri.parse(reqUrl).path?.lowercase() ?: "" } catch (e: Exception) { "" }
            val hasMediaSignal = path.endsWith(".m3u8") || path.endsWith(".mpd") || path.endsWith(".mp4") || 
                                 path.endsWith(".webm") || path.endsWith(".mkv") ||
                                 reqUrlLower.contains(".m3u8") || reqUrlLower.contains(".mpd") || reqUrlLower.contains(".mp4") || reqUrlLower.contains(".webm") ||
                                 reqUrlLower.contains(".mkv") ||
                                 reqUrlLower.contains("/hls/") || reqUrlLower.contains("playlist") || 
                                 reqUrlLower.contains("master") || reqUrlLower.contains("index.m3u8") || 
                                 reqUrlLower.contains("chunklist") || reqUrlLower.contains("/stream") ||
                                 reqUrlLower.contains("/video/") || reqUrlLower.contains("/get_stream") ||
                                 reqUrlLower.contains("/api/source/") ||
                                 reqUrlLower.contains("allmovieland") || reqUrlLower.contains("highxhd") || 
                                 reqUrlLower.contains("new_download") || reqUrlLower.contains("cinesrc") || 
                                 reqUrlLower.contains("vidcore") || reqUrlLower.contains("cineflix")
                                 
            // Only matching requests reach the session; all others pass through without being
            // recorded.
            if (hasMediaSignal) {
                // The headers the WebView reports for this request are forwarded with the URL, so
                // the session receives them exactly as the page sent them.
                val reqHeaders = request?.requestHeaders ?: emptyMap()
                // The same URL can also arrive through the injected script's bridge under a
                // different label; 'WebView Intercept' marks this native route.
                session.processDiscoveredUrl(reqUrl, "WebView Intercept", reqHeaders)
            }
        }
        
        // The base result lets the WebView load the resource normally, whether or not the URL
        // matched.
        return super.shouldInterceptRequest(view, request)
    }
}
