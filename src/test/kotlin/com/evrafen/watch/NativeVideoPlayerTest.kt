/*
 * Plays HLS and MP4 media from StandIns.media in NativeVideoPlayer, hosted in a ComponentActivity
 * under Compose. The tests inspect the Media3 Player that Activity.player() finds in the view
 * tree. StandInsRule has order 0, so it wraps the Compose rule and is set up before the activity
 * starts. Each test waits with await, then reads the player's state, its position or the errors it
 * reported.
 */
package com.evrafen.watch

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.common.Player
import com.evrafen.StandInsRule
import com.evrafen.await
import com.evrafen.stubs.StandIns
import com.evrafen.ui.components.NativeVideoPlayer
import com.evrafen.ui.viewmodel.ExtractedStream
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native player on the stand-in's HLS media, as far as Robolectric plays it (no decoding). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NativeVideoPlayerTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())

    /**
     * Wraps a file under /hls/movie/7101/ in an ExtractedStream carrying the labels of an HLS
     * master stream.
     */
    private fun hls(name: String) =
        ExtractedStream("${StandIns.media.baseUrl}/hls/movie/7101/$name", "Master Multi-Quality HLS Stream", "HLS (M3U8)", "application/x-mpegURL")

    @Test
    fun aResumePointArrivingAfterThePlayerIsBuiltIsStillSoughtTo() {
        // Compose state, so changing it recomposes NativeVideoPlayer with the new
        // initialPositionMs.
        var resumeAt by mutableLongStateOf(0L)
        rule.setContent { NativeVideoPlayer(hls("master.m3u8"), initialPositionMs = resumeAt) }
        // Waiting for the player first ensures the resume point only arrives after the player has
        // been built.
        rule.await { rule.activity.player() != null }
        resumeAt = 3_000L   // the saved progress, read after a saved file started playing
        rule.await { rule.activity.player()?.playbackState == Player.STATE_READY }
        // The media lasts 6.144 s and the resume point is kept 5 s before the end.
        assertTrue(rule.activity.player()!!.currentPosition in 1_144L..1_600L)
    }

    @Test
    fun anMp4StreamIsPlayedAsAProgressiveFile() {
        val mp4 = ExtractedStream("${StandIns.media.baseUrl}/video/movie/7101/video.mp4", "Direct MP4 Stream", "MP4", "video/mp4")
        rule.setContent { NativeVideoPlayer(mp4) }
        rule.await { rule.activity.player()?.playbackState == Player.STATE_READY }
        // The progressive MP4 lasts 2_048 ms.
        assertEquals(2_048L, rule.activity.player()!!.duration)
    }

    @Test
    fun aStreamThatCannotBeLoadedIsRetriedOnceThenReported() {
        val errors = mutableListOf<String>()
        rule.setContent { NativeVideoPlayer(hls("gone.m3u8"), onError = { errors += it }) }
        rule.await { errors.isNotEmpty() }
        rule.await { rule.onAllNodesWithText("Playback error", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Even though the stream is retried once, onError is called a single time.
        assertEquals(1, errors.size)
    }
}
