/*
 * Wraps a genre list that defaults to empty when the key is absent.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenreListResponse(
  val genres: List<GenreDto> = emptyList(),
)
