/*
 * Moshi-mapped holder for cast and crew; absent lists decode as empty.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreditsDto(
    val cast: List<CastDto> = emptyList(),
    val crew: List<CrewDto> = emptyList()
)
