/*
 * Holds one notice row decoded from JSON, with defaults for any optional key the server omits. It
 * turns the free-form type string into a NoticeType, and that type picks a fallback badge label
 * when no explicit badge text is given.
 */
package com.evrafen.data.notice

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseNoticeItem(
    @Json(name = "id") val id: String = "1",
    @Json(name = "title") val title: String,
    @Json(name = "message") val message: String,
    @Json(name = "type") val typeStr: String? = "info", // raw type string, mapped by getNoticeType()
    @Json(name = "badge_text") val badgeText: String? = null, // for badge display like "NEW UPDATE"
    @Json(name = "action_url") val actionUrl: String? = null, // clickable link URL
    @Json(name = "action_label") val actionLabel: String? = null, // link text
    @Json(name = "is_active") val isActive: Boolean = true,
    @Json(name = "created_at") val createdAt: String? = null
) {
    /**
     * Matching ignores case, and a null or unrecognised string falls back to INFO; for example
     * "Warning" lowercases to "warning" and yields ALERT.
     */
    fun getNoticeType(): NoticeType {
        return when (typeStr?.lowercase()) {
            "update", "system_update" -> NoticeType.UPDATE
            "alert", "warning", "critical" -> NoticeType.ALERT
            "maintenance" -> NoticeType.MAINTENANCE
            "promo", "feature", "offer" -> NoticeType.PROMO
            else -> NoticeType.INFO
        }
    }
    
    fun getDisplayBadge(): String {
        // Any non-null badgeText, even a blank one, is returned as is; only null falls through to
        // the per-type label.
        return badgeText ?: when (getNoticeType()) {
            NoticeType.UPDATE -> "NEW UPDATE"
            NoticeType.ALERT -> "URGENT"
            NoticeType.MAINTENANCE -> "MAINTENANCE"
            NoticeType.PROMO -> "SPECIAL"
            NoticeType.INFO -> "ANNOUNCEMENT"
        }
    }
}
