package com.evrafen

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.evrafen.stubs.StandIns
import java.net.URL
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app, not a test: `mvn -B test -Dtest=AppLauncher`. The stand-ins run on this machine, the
 * settings point at them, MainActivity starts under Robolectric, and the text of the screen is printed
 * once Home has loaded past the splash.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val trending = URL("${StandIns.tmdb.baseUrl}trending/movie/week?api_key=${StandIns.tmdb.apiKey}").readText()
        val firstTitle = JSONObject(trending).getJSONArray("results").getJSONObject(0).getString("title")
        rule.waitUntil(30_000) { rule.onAllNodesWithText(firstTitle, substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("==== Evrafen: the screen shows ====")
        lines.forEach(::println)
        println("====")
    }
}
