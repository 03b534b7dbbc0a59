/*
 * Drives sentence practice end to end through the Compose UI. A user and a plan with today's two
 * words are created over HTTP, the app signs in, and the words are saved locally as learned today.
 * The test then goes drawer, plan, date and word, submits an empty sentence to see the server
 * error, and submits a flawed sentence to check the correction messages.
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
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.utils.FileHelper
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WordSentenceTest {
    private val base = StubBackend.start()

    /**
     * Order 0 makes this the outer rule, so the fresh view-model factory is in place before the
     * compose rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to ten seconds until any node contains the text; a timeout
     * fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aLearnedWordsSentenceGetsFeedbackAndAnEmptyOneIsRefused() {
        // 登录；服务器上该用户的计划今日新词为 apple、cat
        val (user, token) = registerUser("sent")
        // Takes the first "id": digits match from the create-plan reply; the !! fails the test at
        // once if the reply has no id in that format.
        val planId = Regex("\"id\": (\\d+)").find(call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"Band7.db","daily_count":2}""", token))!!.groupValues[1]
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now()}","words":["apple","cat"]}""", token)
        compose.signIn(user)
        waitForText("学习 2 词")
        // 今天学过这两个词（单词日历，学习环节开始时记下）
        FileHelper.saveTodaysList(ApplicationProvider.getApplicationContext(), "雅思核心", listOf("apple", "cat"))

        // 抽屉：造句练习 → 该计划 → 今天 → apple
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("造句练习").performScrollTo().performClick()
        compose.onNode(hasText("用该计划学过的单词造句", substring = true)).performClick()
        waitForText("选择日期以获取单词")
        compose.onNodeWithText("${LocalDate.now()}（2词）").performClick()
        compose.onNodeWithText("开始").performClick()
        waitForText("点击左侧单词进行造句")
        compose.onNodeWithText("apple").performClick()
        waitForText("请用单词 “apple” 造一个英文句子")

        // 空句子被服务器拒绝，页面显示错误；写好的句子得到批改
        compose.onNodeWithText("AI 批改并保存").performClick()
        waitForText("HTTP 400")
        compose.onNode(hasSetTextAction() and hasText("输入你的句子")).performTextInput("i eat apples")
        compose.onNodeWithText("AI 批改并保存").performClick()
        waitForText("句首字母应大写")
        compose.onNodeWithText("句末缺少标点", substring = true).assertExists()
        compose.onNodeWithText("用到了单词 “apple”", substring = true).assertExists()
    }
}
