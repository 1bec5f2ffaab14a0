package com.evrafen.data.subscription

import com.squareup.moshi.Json
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A row of the subscriptions table. It is premium while its status is "active" and its end date has
 * not passed; master_redirect is a stream address set for the subscriber, read by the watch screen.
 */
data class SubscriptionDto(
    @Json(name = "id")              val id: String? = null,
    @Json(name = "user_id")         val userId: String? = null,
    @Json(name = "plan")            val plan: String? = null,
    @Json(name = "status")          val status: String? = null,
    @Json(name = "amount")          val amount: Double? = null,
    @Json(name = "start_date")      val startDate: String? = null,
    @Json(name = "end_date")        val endDate: String? = null,
    @Json(name = "master_redirect") val masterRedirect: String? = null,
    @Json(name = "created_at")      val createdAt: String? = null
) {
    fun isActivePremium(): Boolean = status.equals("active", ignoreCase = true) && !isExpired()

    /** Status "expired", or an end date in the past; a subscription without an end date never lapses. */
    fun isExpired(): Boolean {
        if (status.equals("expired", ignoreCase = true)) return true
        val end = parseTimestamp(endDate) ?: return false
        return end < System.currentTimeMillis()
    }
}

private val TIMESTAMP = Regex("""^(\d{4}-\d{2}-\d{2})(?:[T ](\d{2}:\d{2}:\d{2})(?:\.\d+)?)?(Z|[+-]\d{2}(?::?\d{2})?)?""")

/**
 * Milliseconds of a Postgres date or timestamp ("2026-08-01", "2026-08-01T10:00:00.123456+00:00");
 * without a zone it is taken as UTC. Null when the text is no such value.
 */
private fun parseTimestamp(value: String?): Long? {
    val match = TIMESTAMP.find(value?.trim() ?: return null) ?: return null
    val (date, time, zone) = match.destructured
    val offset = when {
        zone.isEmpty() || zone == "Z" -> "+0000"
        zone.length == 3 -> "${zone}00"
        else -> zone.replace(":", "")
    }
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
    return runCatching { format.parse("${date}T${time.ifEmpty { "00:00:00" }}$offset")?.time }.getOrNull()
}
