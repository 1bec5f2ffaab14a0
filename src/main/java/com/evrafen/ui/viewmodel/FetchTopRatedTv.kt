/*
 * Gets top-rated TV results from the model's repository; any thrown error yields an empty list.
 */
package com.evrafen.ui.viewmodel

import com.evrafen.data.model.MediaItemDto

internal suspend fun fetchTopRatedTv(model: HomeViewModel): List<MediaItemDto> =
    runCatching { model.repository.getTopRatedTv().results }.getOrDefault(emptyList())
