package com.evrafen.data.subscription

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Keys absent from the JSON take the defaults below, but an explicit null for upi_id or
 * account_name fails parsing.
 */
@JsonClass(generateAdapter = true)
data class PaymentSettingsDto(
    @Json(name = "id")             val id: String? = null,
    @Json(name = "upi_id")         val upiId: String = "merchant@upi",
    @Json(name = "account_name")   val accountName: String = "MERCHANT",
    @Json(name = "account_number") val accountNumber: String? = null,
    @Json(name = "ifsc")           val ifsc: String? = null,
    @Json(name = "qr_code_url")    val qrCodeUrl: String? = null,
    @Json(name = "instructions")   val instructions: String? = null,
    @Json(name = "updated_at")     val updatedAt: String? = null
)
