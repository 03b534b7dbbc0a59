/*
 * Runs follow-reading end to end. After signing in, the test opens a listening article and starts
 * follow-reading on its first sentence. It queues a spoken sentence through Microphone while
 * holding the mic button, then checks which words of the sentence become bold. On timeout,
 * waitForText prints the whole semantics tree before rethrowing, so a failed wait shows what the
 * screen held.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FollowReadTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String, ms: Long = 15_000) = try {
        // Any failure, including waitUntil's timeout, is caught only to dump the tree and is then
        // rethrown unchanged.
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw e }


    // 跟读：精听详情 -> 跟读第一句，按住麦克风说出（espeak-ng 的语音经实时识别），读对的词加粗，识别文字显示在下方
    @Test
    fun followReadingASentenceMarksTheWordsSaid() {
        val (name, token) = registerUser("fr")
        activateNewGroup(token, "跟读小组")
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("精听").performScrollTo().performClick()
        waitForText("A Morning in the Park")
        compose.onNodeWithText("A Morning in the Park").performClick()
        waitForText("The park is quiet in the morning.")
        compose.onNodeWithContentDescription("ç²¾å¬").performClick()
        waitForText("长按麦克风开始跟读")
        waitForText("跟读 1/2")
        // Before anything is spoken, no word of the sentence is bold.
        assertTrue(compose.boldWords("The park is quiet in the morning.").isEmpty())

        // The sentence is queued before the press; the button is held until Microphone.consumed
        // reports the audio was read, and only then released.
        Microphone.say("The park is quiet in the morning.")
        compose.onNodeWithContentDescription("按住跟读").performTouchInput { down(center) }
        compose.waitUntil(15_000) { Microphone.consumed }
        compose.onNodeWithContentDescription("按住跟读").performTouchInput { up() }
        // Marking happens after release, so the bold set is polled for up to 20 s, using quiet as
        // the signal.
        compose.waitUntil(20_000) { "quiet" in compose.boldWords("The park is quiet in the morning.") }
        val marked = compose.boldWords("The park is quiet in the morning.")
        // park, quiet and morning must all be marked; other words may be marked too, and the
        // failure message lists the whole set.
        assertTrue(marked.toString(), marked.containsAll(listOf("park", "quiet", "morning")))
        // The start prompt must be gone once reading has begun.
        assertTrue(compose.onAllNodes(hasText("长按麦克风开始跟读")).fetchSemanticsNodes().isEmpty())
    }
}
