package com.evrafen.data.subscription

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * userId, payerName, email and transactionId have no defaults, so JSON lacking any of them cannot
 * be parsed; absent amount becomes 29.0 and absent status "pending".
 */
@JsonClass(generateAdapter = true)
data class PaymentSubmissionDto(
    @Json(name = "id")               val id: String? = null,
    @Json(name = "user_id")          val userId: String,
    @Json(name = "amount")           val amount: Double = 29.0,
    @Json(name = "payer_name")       val payerName: String,
    @Json(name = "email")            val email: String,
    @Json(name = "transaction_id")   val transactionId: String,
    @Json(name = "screenshot_url")   val screenshotUrl: String? = null,
    @Json(name = "status")           val status: String = "pending",
    @Json(name = "rejection_reason") val rejectionReason: String? = null,
    @Json(name = "submitted_at")     val submittedAt: String? = null,
    @Json(name = "reviewed_at")      val reviewedAt: String? = null,
    @Json(name = "reviewed_by")      val reviewedBy: String? = null
)
