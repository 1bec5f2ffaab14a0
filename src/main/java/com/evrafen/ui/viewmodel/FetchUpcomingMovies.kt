/*
 * Gets upcoming movie results from the model's repository; any thrown error yields an empty list.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto

internal suspend fun fetchUpcomingMovies(model: HomeViewModel): List<MediaItemDto> =
    runCatching { model.repository.getUpcomingMovies().results }.getOrDefault(emptyList())
