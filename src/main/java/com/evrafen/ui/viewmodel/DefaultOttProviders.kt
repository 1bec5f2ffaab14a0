/*
 * Lists the built-in streaming providers in display order, each with its discovery id string, a
 * brand color as a Long and a tagline.
 */
package com.evrafen.ui.viewmodel

/**
 * The Disney+ entry joins two ids with a pipe; the "all" entry has none.
 */
val DEFAULT_OTT_PROVIDERS = listOf(
    OttProvider("all", "ALL", "", 0xFFE50914, "All Streaming Catalog"),
    OttProvider("netflix", "Netflix", "8", 0xFFE50914, "Popular on Netflix"),
    OttProvider("prime", "Prime Video", "119", 0xFF00A8E1, "Amazon Prime Hits"),
    OttProvider("disney", "Disney+", "122|337", 0xFF001435, "Disney+ Exclusives"),
    OttProvider("appletv", "Apple TV+", "350", 0xFFE50914, "Apple Originals"),
    OttProvider("jiocinema", "JioCinema", "232", 0xFFD31269, "Jio Exclusives"),
    OttProvider("sonyliv", "SonyLIV", "237", 0xFF1E3A8A, "SonyLIV Specials")
)
