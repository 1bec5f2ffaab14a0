package com.evrafen

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.evrafen.stubs.StandIns
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-ins, points the settings at them, and drops the app's singletons that an earlier
 * test in this JVM left behind (each test gets a new application and data folder).
 */
class StandInsRule : ExternalResource() {
    override fun before() {
        StandIns.startAll().tmdb.apply { isDown = false; hidden = { _, _ -> false } }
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
            // The activity's default view model factory keeps the first test's Application in this static.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }
}

/**
 * MainActivity under a compose rule whose effects run on a standard test dispatcher, so code resumed
 * after withContext(IO) comes back to the main thread as on a device (the default unconfined one
 * resumes it on the IO thread).
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

/**
 * Waits, moving the clocks on a frame at a time: the compose clock and the main looper's clock, so
 * timed work on the main thread (delays, debounces, the player's handlers) goes on.
 */
fun ComposeTestRule.await(timeout: Long = 20_000, condition: () -> Boolean) = waitUntil(timeout) {
    mainClock.advanceTimeByFrame()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    condition()
}
