/*
 * Injects a script into a WebView page once loading passes 40 percent, but only while the given
 * session is both StreamScraperEngine.currentSession and in the ACTIVE state. The script reports
 * candidate media URLs through window.CinemaStreamScraper.onMediaDiscovered, when the page has
 * that object. It finds them in four places: writes to a media element's src,
 * video/audio/source/iframe elements found by scans and MutationObservers, and fetch or XHR URLs
 * that contain stream-like substrings. It also clicks play-like elements and starts paused videos
 * for a short time. The page state lives in window flags, so repeated progress events do not
 * install the hooks twice in one window.
 */
package com.evrafen.data.scraper

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * WebChromeClient that injects the media-discovery and auto-play script into the loading page.
 */
internal class ObserverChromeClient(private val session: StreamScraperEngine.ScraperSession) : WebChromeClient() {
    /**
     * This runs many times as a page loads, so the script can be evaluated many times. For
     * example, progress events 35, 60, 85 and 100 evaluate it at 60, 85 and 100. Only the first
     * run installs anything, because window._cinestream_observer makes later runs in the same
     * window return at once. A new page gets a fresh window, so the hooks are installed again
     * there.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The base behaviour runs first. The session check below uses identity (===), so a session
        // that StreamScraperEngine has replaced stops injecting even if its own state is still
        // ACTIVE. Both conditions are read again on every progress event.
        super.onProgressChanged(view, newProgress)
        // Inject media observers and playback triggers once the page is partly loaded and this session is still current
        if (newProgress > 40 && session === StreamScraperEngine.currentSession && session.state.get() == StreamScraperEngine.SessionState.ACTIVE) {
            view?.evaluateJavascript(
                """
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
    """,
                null
            )
        }
    }
}
