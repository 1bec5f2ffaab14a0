package com.evrafen.data.scraper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StreamScraperEngine {

    companion object {
        // Time the scrapers get before the collected candidates are finalized
        const val SCRAPER_TIMEOUT_MS = 20000L

    }


    inner class ScraperSession {

        /**
         * Starts the session. After a 20-second timeout the candidates
         * collected so far are finalized and emitted.
         */
        fun start() {
            // Launched on the main dispatcher, so finalizeAndEmitCandidates runs on the main
            // thread.
            kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
                // After the timeout, finalize and emit what was collected
                launch {
                    // delay suspends rather than blocks, so the main thread stays free during the
                    // wait.
                    delay(SCRAPER_TIMEOUT_MS)
                    finalizeAndEmitCandidates()
                }
            }
        }
    }
}
