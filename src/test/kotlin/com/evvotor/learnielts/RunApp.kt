/*
 * Launches MainActivity once under Robolectric and replays a script of UI steps read from the
 * robo.steps property, printing the semantics tree after each step. The main method runs it
 * outside a test runner and points the app at the stub backend. Each step's text is resolved by
 * nodes(). Waits go through the local waitUntil, so the main looper advances with wall-clock time.
 */
package com.evvotor.learnielts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * The README's start command: MainActivity under Robolectric, driven by -Drobo.steps
 * ("click:TEXT; type:LABEL=TEXT; back; wait:TEXT", ';'-separated); prints the Compose semantics
 * tree after each step and saves the screen as a PNG (-Drobo.png). While a step waits, the main
 * looper's clock runs with real time, so delays on the main thread end as on a device.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp") // 个人中心的菜单不滚动：屏幕要够高
class RunApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // exact matches first, then nodes that contain the text
    private fun nodes(text: String): SemanticsNodeInteractionCollection =
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))

    // 等待时主线程 Looper 的时钟随真实时间前进（如精听测试的倒计时）
    private fun waitUntil(condition: () -> Boolean) {
        // Each poll advances the main looper by the real milliseconds since the last poll. For
        // example, polls at 0, 40 and 95 ms idle it for 40 and then 55 ms. The overall limit is 15
        // s.
        var last = System.currentTimeMillis()
        rule.waitUntil(15_000) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            condition()
        }
    }

    private fun printScreen(title: String) {
        // Waits for idle first so the printed tree reflects the finished step.
        rule.waitForIdle()
        println("==== $title")
        println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }

    @Test
    fun run() {
        printScreen("start")
        // An unset or blank property gives no steps; the start screen is still printed and the
        // screenshot is still taken.
        val steps = System.getProperty("robo.steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val command = step.substringBefore(":").trim()
            // Only the first colon splits, so click:a:b gives the argument a:b, and back gives an
            // empty argument.
            val argument = step.substringAfter(":", "").trim()
            // type splits label from text at the first '=', so 用户名=a=b types a=b into the field
            // showing 用户名. back presses unconditionally, so closing the activity does not throw.
            // wait and gone poll for 15 s. Any other command fails the run with
            // IllegalStateException.
            when (command) {
                // 屏幕外的节点先滚动到可见处（不在可滚动容器里时照常点击）
                "click" -> nodes(argument).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                "type" -> rule.onNode(hasSetTextAction() and hasText(argument.substringBefore("=")))
                    .performTextInput(argument.substringAfter("="))
                "back" -> Espresso.pressBackUnconditionally()
                "say" -> Microphone.say(argument) // espeak-ng 的语音进麦克风（见 SpeechRecognitionTest）
                // 按住节点，直到 say: 的语音读完再松开（跟读的麦克风）
                "hold" -> nodes(argument).onFirst().apply { performTouchInput { down(center) } }
                    .also { waitUntil { Microphone.consumed } }.performTouchInput { up() }
                "wait" -> waitUntil { nodes(argument).fetchSemanticsNodes().isNotEmpty() }
                "gone" -> waitUntil { nodes(argument).fetchSemanticsNodes().isEmpty() }
                else -> error("unknown step: $step")
            }
            printScreen(step)
        }
        System.getProperty("robo.png")?.let { path ->
            rule.activityRule.scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Draws the decor view at its current size into an ARGB bitmap; PNG output ignores
                // the quality argument.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $path")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            if (System.getProperty("learnielts.api_base_url") == null) {
                System.setProperty("learnielts.api_base_url", "http://127.0.0.1:${System.getenv("STUB_PORT") ?: "8765"}/")
            }
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            // Exit code is 0 only when the run succeeded, after each failure's stack trace has
            // been printed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
