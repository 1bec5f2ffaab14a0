package com.evrafen

import com.evrafen.stubs.StandIns
import org.junit.rules.ExternalResource

/**
 * Starts the stand-ins, points the settings at them, and drops the app's singletons that an earlier
 * test in this JVM left behind (each test gets a new application and data folder).
 */
class StandInsRule : ExternalResource() {
    override fun before() {
        StandIns.startAll().tmdb.isDown = false
        resetSingletons()
    }

    companion object {
        fun resetSingletons() {
            listOf(
                "com.evrafen.data.db.AppDatabase",
                "com.evrafen.data.auth.SupabaseAuthRepository",
                "com.evrafen.data.subscription.SupabaseSubscriptionRepository"
            ).forEach { name ->
                Class.forName(name).getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            }
        }
    }
}
