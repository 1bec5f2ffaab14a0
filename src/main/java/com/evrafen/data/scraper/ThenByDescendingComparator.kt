package com.evrafen.data.scraper

import java.util.Comparator

/**
 * Falls back to descending confidence score when the wrapped comparator reports a tie.
 */
class ThenByDescendingComparator<T : Any>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // Both arguments must be StreamCandidate, or the casts throw ClassCastException; on ties,
        // higher confidence sorts first.
        return if (previousCompare != 0) previousCompare else compareValues((b as StreamScraperEngine.ScraperSession.StreamCandidate).confidenceScore, (a as StreamScraperEngine.ScraperSession.StreamCandidate).confidenceScore)
    }
}
