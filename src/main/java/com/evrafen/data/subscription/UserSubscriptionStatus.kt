package com.evrafen.data.subscription

/** Represents the current subscription status of a user */
enum class UserSubscriptionStatus {
    ACTIVE,
    PENDING,
    REJECTED,
    EXPIRED,
    NONE
}
