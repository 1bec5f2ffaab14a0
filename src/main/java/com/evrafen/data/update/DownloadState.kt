/*
 * Models update download status: idle, percent progress, error message, or completed.
 */
package com.evrafen.data.update

sealed class DownloadState {
    object Idle : DownloadState()
    data class Downloading(val progressPercent: Int) : DownloadState()
    data class Error(val message: String) : DownloadState()
    object Completed : DownloadState()
}
