/*
 * Returns the repository's Bollywood movie results, or an empty list if the call throws.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto

suspend fun fetchBollywoodMovies(model: HomeViewModel): List<MediaItemDto> =
    runCatching { model.repository.getBollywoodMovies().results }.getOrDefault(emptyList())
