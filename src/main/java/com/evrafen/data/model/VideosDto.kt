/*
 * Wraps the results video list, which is empty when the key is absent.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VideosDto(
    val results: List<VideoDto> = emptyList(),
)
