/*
 * Covers the vocabulary quizzes. The first test runs the full word-to-meaning quiz through the
 * drawer, using a plan seeded on StubBackend and a local list of today's words, then checks the
 * result counts and that the wrong word becomes lapsed on the server. Two more tests mount
 * WordMeaningMatchScreen and ListeningTestScreen directly with setContent and capture what they
 * pass to their finish callback. The last test checks DictionaryViewModel distractors,
 * ChineseDefinitionExtractor.simplify and ultraSimplify, and toSubmission without any UI.
 */
package com.evvotor.learnielts

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.ui.screen.ListeningTestScreen
import com.evvotor.learnielts.ui.screen.Quad
import com.evvotor.learnielts.ui.screen.WordMeaningMatchScreen
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class VocabularyQuizTest {
    /**
     * Starts or reuses the shared backend before the rules run.
     */
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = compose.waitUntil(10_000) { has(text) }

    // 屏幕上（不在收起的抽屉里）可点的选项文字
    private fun shownOptions() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.left >= 0 }
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") }

    @Test
    fun wordToMeaningQuizCountsARightAndAWrongAnswer() {
        // 服务器上该用户有一个计划，今日新词 apple、cat；登录后记下今天学过这两个词（单词日历）
        val (user, token) = registerUser("quiz")
        // The plan is created with daily_count 2, matching the two words dated today.
        val plan = call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"Band7.db","daily_count":2}""", token)
        val planId = Regex("\"id\": (\\d+)").find(plan)!!.groupValues[1]
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now()}","words":["apple","cat"]}""", token)
        compose.signIn(user)
        // The home screen shows the two-word count only once the plan has loaded after sign-in.
        waitForText("学习 2 词")
        // Saved after sign-in on the application context, so the learned-words date picker can
        // offer today with two words.
        FileHelper.saveTodaysList(ApplicationProvider.getApplicationContext(), "雅思核心", listOf("apple", "cat"))

        // 抽屉：以词选意 → 已学单词 → 今天 → 开始
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("以词选意").performScrollTo().performClick()
        compose.onNodeWithText("已学单词").performClick()
        waitForText("选择日期开始以词选意")
        // The date entry reads as the ISO date followed by the word count, e.g. today's date plus
        // （2词）.
        compose.onNodeWithText("${LocalDate.now()}（2词）").performClick()
        // The start button has to be enabled after a date is picked; the assertion fails the test
        // otherwise.
        compose.onNodeWithText("开始").assertIsEnabled().performClick()

        val meanings = mapOf("apple" to "苹果", "cat" to "猫")
        // single() throws unless exactly one of the two words is visible while a question is
        // shown, so the helper also checks that only one question is on screen.
        fun shownWord() = meanings.keys.single { has("题目") && compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        // 第一题答对：对勾出现
        compose.waitUntil(10_000) { shownOptions().size == 4 }
        val first = shownWord()
        compose.onNodeWithText(meanings.getValue(first)).performClick()
        compose.onNode(hasContentDescription("Correct")).assertExists()
        compose.onNodeWithText("下一题").performClick()
        // 第二题答错：所选项标错，正确项标对
        val second = meanings.keys.single { it != first }
        // Waits for the second word and for its right meaning to be among the four options, so the
        // wrong pick below is never the right one.
        compose.waitUntil(10_000) { has(second) && shownOptions().size == 4 && meanings.getValue(second) in shownOptions() }
        // Any visible option other than the right meaning works as the wrong answer.
        compose.onNodeWithText(shownOptions().first { it != meanings.getValue(second) }).performClick()
        compose.onNode(hasContentDescription("Wrong")).assertExists()
        compose.onNode(hasContentDescription("Correct")).assertExists()
        compose.onNodeWithText("完成").performClick()

        // 结果页计数；答错的词交给服务器记为 lapsed
        waitForText("测试结果")
        // One right out of two gives 1 / 2 and 50%.
        compose.onNodeWithText("正确：1 / 2   正确率：50%").assertExists()
        compose.onNodeWithText(second).assertExists()
        compose.onNodeWithText("错误").assertExists()
        // The lapsed report reaches the server asynchronously, so the list is polled until the
        // word appears.
        compose.waitUntil(10_000) { "\"$second\"" in call("GET", "learning/lapsed-words", null, token) }
        assertFalse("\"$first\"" in call("GET", "learning/lapsed-words", null, token))
    }

    @Test
    fun matchRoundWithASharedMeaningAndARepeatedWordFinishes() {
        // 近义词同一释义、同一个词出现两次：两张“大的”各配一个词，这一轮照样配完并交卷
        var results: List<Quad>? = null
        // setContent replaces the activity's UI and has to run on the main thread.
        compose.runOnUiThread {
            compose.activity.setContent {
                // The pairs share one meaning and repeat one word, so two nodes read 大的 and the
                // text lookups need indexes.
                WordMeaningMatchScreen(listOf("big" to "大的", "large" to "大的", "cat" to "猫", "cat" to "猫"), { quads, _ -> results = quads }, {})
            }
        }
        // Taps the node with the given text at that index among all nodes with exactly that text.
        fun tap(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()
        waitForText("big")
        tap("big"); tap("大的", 0)
        tap("large"); tap("大的", 1)
        // Three pairs are tapped, yet the callback below carries four results, one per input pair,
        // all correct.
        tap("cat"); tap("猫")
        compose.waitUntil(10_000) { results != null }
        assertEquals(listOf(true, true, true, true), results!!.map { it.correct })
    }

    @Test
    fun listeningAnswerIgnoresABlankDone() {
        // 空白输入按键盘“完成”不算作答；之后答对，结果只有这一次作答
        var results: List<Triple<String, String, Boolean>>? = null
        // Uses a real DictionaryViewModel on the application context, the same kind the screen
        // uses for lookups.
        val dict = DictionaryViewModel(ApplicationProvider.getApplicationContext<Application>())
        compose.runOnUiThread {
            compose.activity.setContent { ListeningTestScreen(compose.activity, listOf("cat"), dict, { answers, _ -> results = answers }, {}) }
        }
        val field = compose.onNode(hasSetTextAction())
        // Pressing done on an empty field must not record an answer or end the test.
        field.performImeAction()
        field.performTextInput("cat")
        field.performImeAction()
        compose.waitUntil(10_000) { results != null }
        // Only one triple comes back: the word, the typed answer and whether it was right.
        assertEquals(listOf(Triple("cat", "cat", true)), results)
    }

    @Test
    fun optionsAnswersAndResultCounting() {
        // Runs without the UI; only the activity rule exists around it.
        val dict = DictionaryViewModel(ApplicationProvider.getApplicationContext<Application>())
        // 干扰项：3 个其他单词 / 其他单词的释义，不含本词（不分大小写）
        val words = dict.getRandomDistractorWords("Apple")
        assertEquals(3, words.size)
        assertTrue(words.none { it.equals("apple", ignoreCase = true) })
        val defs = dict.getRandomDistractorDefinitions("apple")
        assertEquals(3, defs.size)
        // The word's own full definition is never among the distractor definitions.
        assertFalse(dict.getDefinition("apple") in defs)

        // 选项文字：精简释义取每段的第一个义项，多段以“；”相连；超精简去掉词性前缀后取一个
        assertEquals("书", ChineseDefinitionExtractor.simplify(dict.getDefinition("book")))
        assertEquals("好的", ChineseDefinitionExtractor.simplify(dict.getDefinition("good")))
        // Every "；" in the definition is replaced by a newline plus a verb section, which makes a
        // two-section input; the result keeps the first sense of each section and drops the
        // spaces.
        val twoLines = dict.getDefinition("book")!!.replace("；", "\n v. 预订，登记；")
        assertEquals("书；v.预订", ChineseDefinitionExtractor.simplify(twoLines))
        // Either sense is accepted; the test does not fix which one ultraSimplify picks.
        assertTrue(ChineseDefinitionExtractor.ultraSimplify("书；v.预订") in setOf("书", "预订"))
        // Text with no part-of-speech marker gives null rather than a guess.
        assertNull(ChineseDefinitionExtractor.simplify("no marker here"))

        // 结果：每词一条，任一次答对即算对
        val submission = listOf(
            Quad("cat", "猫", "cta", false), Quad("cat", "猫", "cat", true), Quad("dog", "狗", "dgo", false)
        ).toSubmission()
        // cat is answered wrong and then right and collapses into one correct entry; dog stays
        // wrong, and words keep their first-seen order.
        assertEquals(listOf("cat" to true, "dog" to false), submission.map { it.word to it.isCorrect })
    }
}
