/*
 * Orders genre DTOs by comparing their name fields with Kotlin's compareValues.
 */
package com.evrafen.data.repository

import com.evrafen.data.model.GenreDto

import kotlin.comparisons.compareValues

class GenreNameComparator : Comparator<GenreDto> {
    override fun compare(a: GenreDto, b: GenreDto) = compareValues(a.name, b.name)
}
