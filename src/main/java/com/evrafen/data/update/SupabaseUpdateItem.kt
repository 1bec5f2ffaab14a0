/*
 * Holds one update record mapped from snake_case JSON keys to properties; every property has a
 * default, so a key absent from the JSON takes that default.
 */
package com.evrafen.data.update

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseUpdateItem(
    @Json(name = "id") val id: Long? = null,
    @Json(name = "version_code") val versionCode: Long = 0,
    @Json(name = "version_name") val versionName: String = "1.0",
    @Json(name = "apk_url") val apkUrl: String = "",
    @Json(name = "release_notes") val releaseNotes: String = "",
    @Json(name = "force_update") val forceUpdate: Boolean = false
)
