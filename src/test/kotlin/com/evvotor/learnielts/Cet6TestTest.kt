/*
 * Takes a CET-6 paper through the UI from the essay section to submission against the stub
 * backend. Listening is left blank, one reading choice is picked and a translation is typed. The
 * result screen must then show reading 14.2, listening 0.0 and the typed text as the translation
 * awaiting grading.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Cet6TestTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fifteen-second polling wait for a node whose text contains the given string.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun cet6PaperFromTheDrawerScoresReadingAndKeepsTheTranslation() {
        // 替身后端上注册、建小组并设为当前内容小组，再从界面登录
        val (name, token) = registerUser("cet6")
        activateNewGroup(token, "六级")
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("真题模考").performScrollTo().performClick()
        compose.onNodeWithText("六级真题").performClick()
        waitForText("2023年06月 - 第2套")
        compose.onNodeWithText("2023年06月 - 第2套").performClick()
        waitForText("Write an essay on teamwork.")
        // Each "进入下一部分" moves one section on: essay, then listening, then reading.
        compose.onNodeWithText("进入下一部分").performClick()
        waitForText("She lost her key.")
        compose.onNodeWithText("进入下一部分").performClick()
        waitForText("A) At night.")
        compose.onNodeWithText("A) At night.").performClick()
        // The translation field may lie off screen, so the first scrollable container scrolls
        // until the "译文" node shows before typing.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("译文"))
        compose.onNode(hasSetTextAction() and hasText("译文")).performTextInput("The Great Wall is world famous.")
        compose.onNodeWithText("交卷").performClick()
        waitForText("阅读得分：14.2")
        compose.onNodeWithText("听力得分：0.0").assertExists()
        compose.onNodeWithText("翻译（待批改）：The Great Wall is world famous.").assertExists()
    }
}
