package com.evvotor.learnielts

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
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
import com.evvotor.learnielts.ui.screen.Quad
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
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
    fun optionsAnswersAndResultCounting() {
        val dict = DictionaryViewModel(ApplicationProvider.getApplicationContext<Application>())
        // 干扰项：3 个其他单词 / 其他单词的释义，不含本词（不分大小写）
        val words = dict.getRandomDistractorWords("Apple")
        assertEquals(3, words.size)
        assertTrue(words.none { it.equals("apple", ignoreCase = true) })
        val defs = dict.getRandomDistractorDefinitions("apple")
        assertEquals(3, defs.size)
        assertFalse(dict.getDefinition("apple") in defs)

        // 选项文字：精简释义取每段的第一个义项，多段以“；”相连；超精简去掉词性前缀后取一个
        assertEquals("书", ChineseDefinitionExtractor.simplify(dict.getDefinition("book")))
        assertEquals("好的", ChineseDefinitionExtractor.simplify(dict.getDefinition("good")))
        val twoLines = dict.getDefinition("book")!!.replace("；", "\n v. 预订，登记；")
        assertEquals("书；v.预订", ChineseDefinitionExtractor.simplify(twoLines))
        assertTrue(ChineseDefinitionExtractor.ultraSimplify("书；v.预订") in setOf("书", "预订"))
        assertNull(ChineseDefinitionExtractor.simplify("no marker here"))

        // 结果：每词一条，任一次答对即算对
        val submission = listOf(
            Quad("cat", "猫", "cta", false), Quad("cat", "猫", "cat", true), Quad("dog", "狗", "dgo", false)
        ).toSubmission()
        assertEquals(listOf("cat" to true, "dog" to false), submission.map { it.word to it.isCorrect })
    }
}
