/*
 * Seeds a plan and word statuses on the stub backend, then checks the home cards, the plan's
 * review-progress screen and the lapsed-word activation round. All the data is created through
 * call with the registered user's token before signing in. A second test drives
 * drawerBackNavigation directly, using a DrawerState and a MutableState that holds the drawer
 * level.
 */
package com.evvotor.learnielts

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ReviewProgressTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = compose.waitUntil(10_000) { has(text) }

    // 服务器上：计划昨天给了 apple、book，今天给了 cat、dog；遗忘了 water
    @Test
    fun progressListsThePlansWordsAndTheLapsedCardStartsAnActivationRound() {
        val (user, token) = registerUser("review")
        val plan = call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"Band7.db","daily_count":2}""", token)
        // Takes the plan id from the creation response by matching the literal text "id": followed
        // by digits; the !! fails the test if no match is found.
        val planId = Regex("\"id\": (\\d+)").find(plan)!!.groupValues[1]
        // Both dates come from the test machine's clock: one is yesterday, the other today.
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now().minusDays(1)}","words":["apple","book"]}""", token)
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now()}","words":["cat","dog"]}""", token)
        call("POST", "learning/word-status", """{"word":"book","status":"mastered"}""", token)
        call("POST", "learning/word-status", """{"word":"water","status":"lapsed"}""", token)
        compose.signIn(user)
        waitForText("遗忘单词激活")
        waitForText("学习 2 词")

        // 计划卡片的进度条（第二张卡片，第一张是遗忘单词激活）打开复习进度
        compose.onAllNodesWithText("还需", substring = true)[1].performScrollTo().performClick()
        waitForText("复习进度 · 雅思核心")
        waitForText("4 个单词")
        compose.onNodeWithText("apple").assertExists()
        compose.onNodeWithText("mastered").assertExists()
        // All four plan words show the same next review date, tomorrow.
        compose.onAllNodesWithText("下次复习 ${LocalDate.now().plusDays(1)}").assertCountEquals(4)
        // Exactly two rows carry the status new.
        compose.onAllNodesWithText("new").assertCountEquals(2)
        compose.onNodeWithContentDescription("返回").performClick()

        // 遗忘单词卡片：学习 1 词开始激活环节，翻牌显示遗忘的 water
        waitForText("学习 1 词")
        compose.onNodeWithText("学习 1 词").performScrollTo().performClick()
        waitForText("Please drink more water.")
        // 1/1 means the round holds only the one lapsed word.
        compose.onNodeWithText("1/1").assertExists()
    }

    // 单词日历在“管理学习计划”里，返回回到它而不是主菜单；计划菜单本身回到主菜单
    @Test
    fun backFromTheWordCalendarReturnsToPlanManagement() = runBlocking {
        // Starting at the word calendar with the drawer open, each call moves back one level:
        // calendar, then plan menu, then main menu. runBlocking lets the body call suspending
        // functions. It ends on Unit, so the test method stays void.
        val level = mutableStateOf(DrawerLevel.PLAN_WORD_CALENDAR)
        val drawer = DrawerState(DrawerValue.Open)
        drawerBackNavigation(drawer, level)
        assertEquals(DrawerLevel.PLAN_MANAGE_MENU, level.value)
        drawerBackNavigation(drawer, level)
        assertEquals(DrawerLevel.MAIN_MENU, level.value)
    }
}
