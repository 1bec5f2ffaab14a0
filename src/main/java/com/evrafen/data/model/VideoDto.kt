/*
 * Holds one video entry parsed from JSON, with official defaulting to false. From its fields it
 * derives whether it is a YouTube trailer or teaser, and builds its watch and embed URLs from key.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VideoDto(
    val id: String,
    val key: String,
    val name: String,
    val site: String,
    val type: String,
    val official: Boolean = false,
) {
    /** True if this is a YouTube trailer or teaser. */
    val isYouTubeTrailer: Boolean
        get() = site.equals("YouTube", ignoreCase = true) &&
            (type.equals("Trailer", ignoreCase = true) || type.equals("Teaser", ignoreCase = true))

    val youtubeUrl: String get() = "https://www.youtube.com/watch?v=$key"
    val youtubeEmbedUrl: String get() = "https://www.youtube.com/embed/$key?autoplay=1&modestbranding=1&rel=0"
}
