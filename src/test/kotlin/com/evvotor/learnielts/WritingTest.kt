/*
 * Exercises writing practice through the UI. A registered user with an active group and a nickname
 * opens writing practice from the drawer. One essay is shared to the community, then a second,
 * deliberately flawed essay is sent for AI correction. Its report and its saved entry in My
 * Writings are then checked.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// 写作练习：题目 -> 写作 -> AI 批改 / 分享到社区 -> 我的作文
@RunWith(AndroidJUnit4::class)
class WritingTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 分享成功后离开写作页回到题目列表；失败时留在本页
    private fun waitForListAgain() = compose.waitUntil(10_000) {
        // Exact match on the submit-for-correction button; once no node carries it, the writing
        // page has closed.
        compose.onAllNodes(hasText("提交AI批改")).fetchSemanticsNodes().isEmpty()
    }

    // 注册并像 App 一样建小组、设为当前内容小组，然后经界面登录、从抽屉进入写作练习
    private fun signInWithGroupAndOpenWriting() {
        val (name, token) = registerUser("wr")
        activateNewGroup(token, "写作小组")
        call("PUT", "users/me/nickname", """{"nickname":"写手"}""", token) // 发帖需要昵称
        compose.signInAndOpenDrawer(name, "写手")
        compose.onNodeWithText("写作练习").performScrollTo().performClick()
    }

    /**
     * Opens the Online learning topic, waits for its prompt and types into the field labelled
     * 我的作文.
     */
    private fun writeEssay(text: String) {
        waitForText("Online learning")
        compose.onNodeWithText("Online learning").performClick()
        waitForText("To what extent do you agree")
        compose.onNode(hasSetTextAction() and hasText("我的作文")).performTextInput(text)
    }

    @Test
    fun essayIsCorrectedSharedAndListedInMyWritings() {
        signInWithGroupAndOpenWriting()
        writeEssay("Online courses help many learners.")
        compose.onNodeWithText("分享到社区").performScrollTo().performClick()
        waitForListAgain()

        // Ten words, a repeated are, a lowercase pronoun and no closing punctuation, each matching
        // one assertion below.
        writeEssay("i think online courses are are useful. they save time")
        compose.onNodeWithText("提交AI批改").performScrollTo().performClick()
        waitForText("总分")
        compose.onNodeWithText("字数：10", substring = true).assertExists()
        compose.onNodeWithText("重复的词：are", substring = true).assertExists()
        compose.onNodeWithText("代词 I 应大写", substring = true).assertExists()

        // Two back presses are needed before the 我的作文 entry can be clicked.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("我的作文").performClick()
        // The essay appearing here with its punctuation remark shows the correction was saved, not
        // just displayed.
        waitForText("i think online courses are are useful.")
        compose.onNodeWithText("最后一句缺少句末标点", substring = true).assertExists()
    }
}
