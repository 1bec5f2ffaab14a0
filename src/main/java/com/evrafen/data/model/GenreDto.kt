/*
 * Holds a genre id and name; Moshi generates its JSON adapter.
 */
package com.evrafen.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenreDto(
  val id: Int,
  val name: String,
)
