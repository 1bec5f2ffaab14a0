/*
 * Gets trending movie results from the model's repository; any thrown error yields an empty list.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto

internal suspend fun fetchTrendingMovies(model: HomeViewModel): List<MediaItemDto> =
    runCatching { model.repository.getTrendingMovies().results }.getOrDefault(emptyList())
