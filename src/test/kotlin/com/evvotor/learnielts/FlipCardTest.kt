/*
 * Exercises flashcard study. Two UI tests seed a plan with today's words apple and cat on the
 * server, sign in and study them. A third test calls FileHelper's daily lists and
 * DictionaryViewModel's example sentences directly. Native graphics mode lets resultIsGreen draw
 * the window into a bitmap and count red and green pixels to read the spelling result. Some steps
 * take manual control of the compose main clock, to hold a long press or to keep a message on
 * screen until it is checked.
 */
package com.evvotor.learnielts

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AColor
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 卡片（宽高比 0.6）与其下的按钮需要手机大小的屏幕
@Config(qualifiers = "w411dp-h891dp")
class FlipCardTest {
    /**
     * Evaluated at construction, so the backend is running before the rules launch the activity.
     */
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * has matches substrings; waitForNoText polls for the reverse, for up to 10 s.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = compose.waitUntil(10_000) { has(text) }
    private fun waitForNoText(text: String) = compose.waitUntil(10_000) { !has(text) }

    // 注册并登录；服务器上该用户有一个计划，今日新词 apple、cat
    private fun signInWithTodaysWords(): Pair<String, String> {
        val (user, token) = registerUser("flip")
        // The id is taken from the first "id": field in the response and used to post today's
        // words, so the home card reads 学习 2 词.
        val plan = call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"Band7.db","daily_count":2}""", token)
        val planId = Regex("\"id\": (\\d+)").find(plan)!!.groupValues[1]
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now()}","words":["apple","cat"]}""", token)
        compose.signIn(user)
        waitForText("学习 2 词")
        return token to planId
    }

    // 拼写结果图标的主色：绿为对，红为错
    private fun resultIsGreen(): Boolean {
        // Waits up to 5 s for the Result icon, then uses its window bounds as the sampling area.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Result")).fetchSemanticsNodes().isNotEmpty() }
        val r = compose.onNodeWithContentDescription("Result").fetchSemanticsNode().boundsInWindow
        var green = 0
        var red = 0
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            for (x in r.left.toInt() until r.right.toInt()) for (y in r.top.toInt() until r.bottom.toInt()) {
                val c = bmp.getPixel(x, y)
                // A pixel counts as green when green > 200 and red < 80, and as red in the mirror
                // case. For example, (30,220,40) is green, (220,40,40) is red, and grey
                // (128,128,128) counts as neither.
                if (AColor.green(c) > 200 && AColor.red(c) < 80) green++
                if (AColor.red(c) > 200 && AColor.green(c) < 80) red++
            }
        }
        // At least one coloured pixel must be found, or green > red would read an empty sample as
        // a wrong answer.
        assertTrue(green + red > 0)
        return green > red
    }

    @Test
    fun learnNewWordsFlipTypeAndFinish() {
        signInWithTodaysWords()
        compose.onNodeWithText("学习 2 词").performScrollTo().performClick()
        // 正面：单词与词典例句
        waitForText("She eats an apple every day.")
        compose.onNodeWithText("1/2").assertExists()

        // 单击翻面：例句隐去，背面释义出现；再点背面翻回
        compose.onNodeWithText("She eats an apple every day.").performClick()
        // The example hides and 苹果 shows, proving the card turned to its back.
        waitForNoText("She eats an apple every day.")
        waitForText("苹果")
        compose.mainClock.advanceTimeBy(600)
        compose.onNodeWithText("苹果", substring = true).performClick()
        waitForText("She eats an apple every day.")

        // 拼写练习：错拼标红，正确拼写标绿
        compose.onNodeWithContentDescription("练习").performClick()
        waitForText("Type (拼写)")
        compose.onNodeWithText("Type (拼写)").performClick()
        compose.onNode(hasSetTextAction() and hasText("Type the word")).performTextInput("appel")
        // The misspelling appel must colour the result red; "Apple" below must colour it green, so
        // case is ignored.
        assertTrue(!resultIsGreen())
        // After a result the card returns to its front with the example showing.
        waitForText("She eats an apple every day.")
        compose.onNodeWithContentDescription("练习").performClick()
        waitForText("Type (拼写)")
        compose.onNodeWithText("Type (拼写)").performClick()
        compose.onNode(hasSetTextAction() and hasText("Type the word")).performTextInput("Apple")
        assertTrue(resultIsGreen())
        waitForText("She eats an apple every day.")

        // 继续到最后一词后结束本环节
        compose.onNodeWithContentDescription("继续").performClick()
        waitForText("The cat is sleeping on the sofa.")
        compose.onNodeWithText("2/2").assertExists()
        // 时钟停住，以免提示条在检查前就已超时消失
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("继续").performClick()
        // One second of clock time lets the final 继续 take effect and show the message while the
        // clock is still held.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("今天没有可学的新单词了！").assertExists()
        compose.mainClock.autoAdvance = true
        // After the session ends, the home card is back with both words still counted.
        waitForText("学习 2 词")
    }

    @Test
    fun holdingACardMarksItFamiliarAndTheDrawerReplaysTodaysWords() {
        val (token, planId) = signInWithTodaysWords()
        compose.onNodeWithText("学习 2 词").performScrollTo().performClick()
        waitForText("She eats an apple every day.")
        // 按住 2+2 秒：apple 成为熟词，离开本环节与服务器的今日新词
        compose.onNodeWithText("She eats an apple every day.").performTouchInput { down(center) }
        // 4.5 s of clock time covers the 2 + 2 s hold. The finger is then lifted over the cat
        // card, because apple has left the session and cat's card is now under the pointer.
        compose.mainClock.advanceTimeBy(4_500)
        compose.onNodeWithText("The cat is sleeping on the sofa.").performTouchInput { up() }
        // 1/1 shows apple was dropped from the session, leaving only cat.
        waitForText("1/1")
        // The server's daily session must now list only cat, so the change was also sent to the
        // backend.
        compose.waitUntil(10_000) { "\"new_words\": [\"cat\"]" in call("GET", "learning/daily-session?plan_id=$planId", null, token) }
        compose.onNodeWithText("The cat is sleeping on the sofa.").assertExists()
        // 退出本轮
        androidx.test.espresso.Espresso.pressBack()
        // The exit message must appear and then disappear before the drawer is opened.
        waitForText("已退出本轮测试")
        waitForNoText("已退出本轮测试")

        // 抽屉：翻牌记忆 → 该计划 → 今天的词表（已去掉熟词）
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("翻牌记忆").performScrollTo().performClick()
        compose.onNode(hasText("该计划学过的单词", substring = true)).performClick()
        waitForText("选择日期进入翻牌记忆")
        // runCatching turns the failed assertion into false, so this waits until 关于 App is off
        // screen and the drawer has closed.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("关于 App", substring = true).assertIsNotDisplayed() }.isSuccess }
        // Today's row shows one word because apple was removed.
        compose.onNodeWithText("${LocalDate.now()}（1词）").performClick()
        compose.onNodeWithText("开始").assertIsEnabled().performClick()
        waitForText("The cat is sleeping on the sofa.")
        compose.onNodeWithContentDescription("继续").performClick()
        waitForText("今天没有需要复习的单词！")
    }

    @Test
    fun dailyListsAndExampleSentences() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        listOf("计划甲", "计划乙").forEachIndexed { i, name -> FileHelper.addPlanToCurrentList(app, PlanInfo(i + 1, name, "IELTS", "IELTS_Core.db", 2)) }
        FileHelper.saveTodaysList(app, "计划甲", listOf("apple", "cat"))
        // Saving again on the same day merges the lists: apple,cat then cat,dog gives
        // apple,cat,dog, with cat kept once and first-seen order preserved.
        FileHelper.saveTodaysList(app, "计划甲", listOf("cat", "dog"))
        FileHelper.saveTodaysList(app, "计划乙", listOf("book"))
        val today = LocalDate.now().toString()
        assertEquals(listOf(today to listOf("apple", "cat", "dog")), FileHelper.loadDailyLists(app, "计划甲"))
        // Removal ignores case: CAT removes cat.
        FileHelper.removeWordFromTodaysList(app, "计划甲", "CAT")
        assertEquals(listOf(today to listOf("apple", "dog")), FileHelper.loadDailyLists(app, "计划甲"))
        // 不指定计划时合并所有计划
        assertEquals(setOf("apple", "dog", "book"), FileHelper.loadDailyLists(app, null).single().second.toSet())
        // An unknown plan gives an empty list rather than an error.
        assertEquals(emptyList<Pair<String, List<String>>>(), FileHelper.loadDailyLists(app, "无此计划"))

        val dict = DictionaryViewModel(app)
        // The sentence lookup ignores case; for this word the pair's second value is 0.
        assertEquals("What a beautiful garden!" to 0, dict.getRandomEnglishSentence("Beautiful"))
        assertNull(dict.getRandomEnglishSentence("qwertyuiop"))
    }
}
