/*
 * Holds one streaming provider's display data and discovery id string.
 */
package com.evrafen.ui.viewmodel

data class OttProvider(
    val id: String,
    val name: String,
    val providerIds: String,
    val brandHexColor: Long,
    val tagLine: String,
    val logoUrl: String? = null
)
