/*
 * Tests recitation end to end and the word matcher on its own. The UI test gives a new user an
 * active group, opens a recitation piece, and feeds espeak-ng speech into the test Microphone. It
 * then checks which words of the first sentence turn bold. The matcher test calls
 * RecitationMatcher.match directly with recognised text and compares the matched word sets.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.utils.RecitationMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecitationTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * On timeout prints the full semantics tree before rethrowing, so a failed wait shows what was
     * on screen.
     */
    private fun waitForText(text: String, ms: Long = 15_000) = try {
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw e }


    // 背诵：当前小组的背诵清单 -> 详情（原文、译文）-> 背出第一句（espeak-ng 的语音经麦克风实时识别），背对的词加粗
    @Test
    fun recitingTheFirstSentenceMarksItsWords() {
        val (name, token) = registerUser("rc")
        activateNewGroup(token, "背诵小组")
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("背诵").performScrollTo().performClick()
        waitForText("The Road Not Taken")
        compose.onNodeWithText("The Road Not Taken").performClick()
        waitForText("Two roads diverged in a yellow wood.")
        compose.onNodeWithText("我选了人迹更少的一条。").assertExists()
        compose.onNodeWithContentDescription("播放第1句").performClick()
        // Playing the sentence aloud must not mark any word; only reciting it may.
        assertTrue(compose.boldWords("Two roads diverged in a yellow wood.").isEmpty())

        // Queued before 从头背诵 is pressed, so the audio is already waiting when recording starts.
        Microphone.say("Two roads diverged in a yellow wood.")
        compose.onNodeWithText("从头背诵").performClick()
        waitForText("正在背诵第1句")
        // Waits until the recorder has read every byte of the queued speech before ending
        // recitation.
        compose.waitUntil(15_000) { Microphone.consumed }
        compose.onNodeWithText("结束背诵").performClick()
        // Bold marks can appear only after recognition finishes, which is why this wait is longer
        // than the others.
        compose.waitUntil(20_000) { "yellow" in compose.boldWords("Two roads diverged in a yellow wood.") }
        val marked = compose.boldWords("Two roads diverged in a yellow wood.")
        assertTrue(marked.toString(), marked.containsAll(listOf("roads", "yellow", "wood")))
        // The second sentence was never spoken, so none of its words may be bold.
        assertTrue(compose.boldWords("I took the one less traveled by.").isEmpty())
        waitForText("从头背诵")
    }

    // 匹配规则：背对的词记为已背；长词差一个字母也算，短词须一字不差；说错或没说的词不算
    @Test
    fun matcherMarksRightWordsAndNotWrongOnes() {
        val words = { recognized: String -> RecitationMatcher.match("Two roads diverged in a yellow wood.", recognized).map { it.word }.toSet() }
        assertEquals(setOf("Two", "roads", "diverged", "in", "a", "yellow", "wood"), words("two roads diverged in a yellow wood"))
        // diverge against diverged: a long word that is one letter short still counts.
        assertTrue("diverged" in words("two roads diverge in a yellow wood"))
        val partly = words("two rose diverged in a green wood")
        // rose for roads and green for yellow are misses, while wood and diverged in the same
        // input still match.
        assertTrue("yellow" !in partly && "roads" !in partly && "wood" in partly && "diverged" in partly)
        // Empty recognised text matches nothing.
        assertTrue(words("").isEmpty())
    }
}
