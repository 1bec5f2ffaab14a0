/*
 * The result of a subtitle lookup: a file URI and its MIME type.
 */
package com.evrafen.data.subtitle

import android.net.Uri

data class SubtitleFileResult(
    val uri: Uri,
    val mimeType: String
)
