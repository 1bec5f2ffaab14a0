package com.evrafen.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A crew credit; id and name must be present.
 */
@JsonClass(generateAdapter = true)
data class CrewDto(
    val id: Long,
    val name: String,
    val job: String? = null,
    val department: String? = null,
    @Json(name = "profile_path") val profilePath: String? = null
)
