/*
 * Pairs a genre with its media items; items stay empty until supplied.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.GenreDto
import com.evrafen.data.model.MediaItemDto

data class GenreSection(
    val genre: GenreDto,
    val items: List<MediaItemDto> = emptyList()
)
