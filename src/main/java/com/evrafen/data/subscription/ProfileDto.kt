package com.evrafen.data.subscription

import com.squareup.moshi.Json

/**
 * A row of the profiles table, keyed by the auth user's id.
 */
data class ProfileDto(
    @Json(name = "id")        val id: String,
    @Json(name = "full_name") val name: String? = null,
    @Json(name = "email")     val email: String? = null
)
