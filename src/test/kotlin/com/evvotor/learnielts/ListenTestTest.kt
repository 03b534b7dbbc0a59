/*
 * Runs one listening test through the UI against the stub backend, for a user whose newly created
 * group is made active first. The test opens a passage from the drawer and starts the test, then
 * advances Robolectric's main looper through the countdown. It spends both replays and answers two
 * questions, one right and one wrong, for a score of 1 out of 2.
 */
package com.evvotor.learnielts

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ListenTestTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 精听测试：倒计时后逐题作答，两次重播用完即不可再点，交完最后一题出分
    @Test
    fun listeningTestAllowsTwoReplaysAndScoresTheAnswers() {
        val (name, token) = registerUser("lt")
        activateNewGroup(token, "精听小组")
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("精听").performScrollTo().performClick()
        waitForText("A Morning in the Park")
        compose.onNodeWithText("A Morning in the Park").performClick()
        waitForText("The park is quiet in the morning.")
        compose.onNodeWithContentDescription("Test").performClick()
        // 3 秒倒计时走在主线程的 delay 上：推进 Robolectric 的时钟
        compose.waitUntil(15_000) {
            // Each poll moves the paused main looper on by 500 ms, so the 3-second countdown is
            // done after about six polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.onAllNodes(hasText("Q1: When is the park quiet?")).fetchSemanticsNodes().isNotEmpty()
        }
        // The label counts the replays left: two clicks take it from 2 to 0, and the button
        // showing 0 must then be disabled.
        compose.onNodeWithText("重播 (剩2次)").performClick()
        compose.onNodeWithText("重播 (剩1次)").performClick()
        compose.onNodeWithText("重播 (剩0次)").assertIsNotEnabled()
        compose.onNodeWithText("A. In the morning").performClick()
        waitForText("Q2: What sings in the trees?")
        // Only the first answer is counted as right, so the score ends at 1 out of 2.
        compose.onNodeWithText("B. Dogs").performClick()
        waitForText("你的得分: 1 / 2")
    }
}
