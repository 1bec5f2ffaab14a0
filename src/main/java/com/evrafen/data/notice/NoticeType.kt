/*
 * Enumerates the notice categories that raw server type strings are mapped onto.
 */
package com.evrafen.data.notice

enum class NoticeType {
    INFO, UPDATE, ALERT, MAINTENANCE, PROMO
}
