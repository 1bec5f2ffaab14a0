/*
 * Orders streaming servers by ascending sortOrder, for sorting server lists before display or
 * selection.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.subscription.StreamingServerDto

import kotlin.comparisons.compareValues

class StreamServerSortOrderComparator : Comparator<StreamingServerDto> {
    override fun compare(a: StreamingServerDto, b: StreamingServerDto): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
