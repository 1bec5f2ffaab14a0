package com.evrafen.data.model

import com.evrafen.data.api.TmdbImageUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * order becomes 0 only when the key is absent; an explicit JSON null stays null.
 */
@JsonClass(generateAdapter = true)
data class CastDto(
    val id: Long,
    val name: String,
    val character: String? = null,
    @Json(name = "profile_path") val profilePath: String? = null,
    val order: Int? = 0
) {
    /** URL of the actor's profile photo (or null if not available). */
    val profileUrl: String?
        get() = TmdbImageUtils.getPosterUrl(profilePath, "w185")
}
