/*
 * Checks the home screen after sign-in, the search bar's dictionary popup, and the drawer with its
 * About page, plus asContentPrefixFlow without any UI. The UI tests sign in through helpers
 * against the stub backend. The search test walks the popup's Android view tree to read its
 * TextViews, because the popup is an AlertDialog, not Compose content, and is invisible to the
 * semantics tree.
 */
package com.evvotor.learnielts

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.viewmodel.asContentPrefixFlow
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun homeShowsTopNewsAndTodaysPlanAfterSignIn() {
        val (user, token) = registerUser("home")
        // 该用户的计划与今日新词存在服务器上
        val plan = call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"Band7.db","daily_count":2}""", token)
        // The plan id comes from the first "id": field of the response and is used to post today's
        // words apple and brave.
        val planId = Regex("\"id\": (\\d+)").find(plan)!!.groupValues[1]
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now()}","words":["apple","brave"]}""", token)

        compose.signIn(user)
        // The headline, plan name and word count can load separately, so each one is waited for
        // before the zero counters are asserted.
        waitForText("Rivers return to the city")
        waitForText("雅思核心")
        waitForText("学习 2 词")
        compose.onNodeWithText("复习 0 词").assertExists()
        compose.onNodeWithText("0 / 0 · 还需 0 天").assertExists()
    }

    @Test
    fun contentPrefixFollowsTheActiveGroupType() = runBlocking {
        // Builds a one-item profile flow with the given group id and type and returns the first
        // prefix it maps to.
        fun prefix(id: Int?, type: String?) =
            runBlocking { flowOf(UserProfile(1, "a", null, id, type, null)).asContentPrefixFlow().first() }
        // STANDARD with an id gives groups/<id>/ and SPECIAL gives an empty prefix; a missing id
        // or an unknown type gives null, so null and empty mean different things here.
        assertEquals("groups/12/", prefix(12, "STANDARD"))
        assertEquals("", prefix(12, "SPECIAL"))
        assertEquals(null, prefix(null, "STANDARD"))
        assertEquals(null, prefix(12, "OTHER"))
    }

    private fun signIn() {
        // The first element of the pair is the user name passed to signIn.
        compose.signIn(registerUser("dict").first)
    }

    @Test
    fun searchBarLooksUpAWordAndRefusesAnUnknownOne() {
        signIn()
        compose.onNode(hasSetTextAction() and hasText("查询单词")).performTextInput("app")
        // 联想行：单词与中文释义；点选后弹出释义
        compose.onNodeWithText("苹果").performClick()
        compose.waitForIdle()
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(popup.isShowing)
        val texts = mutableListOf<String>()
        // Recurses through every ViewGroup child and collects the text of each TextView in the
        // dialog.
        fun collect(v: View) {
            if (v is TextView) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(popup.window!!.decorView)
        assertTrue(texts.contains("【apple】"))
        assertTrue(texts.any { "中文释义：苹果" in it })
        popup.dismiss()

        // The field is cleared first, so the unknown word is not appended to app.
        compose.onNode(hasSetTextAction() and hasText("查询单词")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("查询单词")).performTextInput("qwertyzz")
        // Searching an unknown word with the 查询 button shows a toast instead of a popup.
        compose.onNodeWithContentDescription("查询").performClick()
        compose.waitForIdle()
        assertEquals("未找到该单词", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerOpensToAboutAndCloses() {
        signIn()
        compose.onNodeWithContentDescription("打开菜单").performClick()
        // performScrollTo is needed because the item can lie below the visible part of the drawer.
        compose.onNodeWithText("关于 App").performScrollTo().assertIsDisplayed()
        compose.onNodeWithContentDescription("关闭菜单").performClick()
        compose.onNodeWithText("关于 App").assertIsNotDisplayed()

        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("关于 App").performScrollTo().performClick()
        waitForText("苏ICP备2025202337号-2A")
        // The About page replaces the home screen, so the search field is gone.
        compose.onNode(hasText("查询单词")).assertDoesNotExist()
    }
}
