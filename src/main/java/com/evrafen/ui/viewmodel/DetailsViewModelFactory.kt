/*
 * Builds a DetailsViewModel from the stored application, tmdbId and mediaType, which a no-argument
 * factory could not pass in.
 */
package com.evrafen.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DetailsViewModelFactory(
    private val application: Application,
    private val tmdbId: Long,
    private val mediaType: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also true when a supertype of DetailsViewModel, such as ViewModel, is requested; any
        // other class reaches the exception below.
        if (modelClass.isAssignableFrom(DetailsViewModel::class.java)) {
            return DetailsViewModel(application, tmdbId, mediaType) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
