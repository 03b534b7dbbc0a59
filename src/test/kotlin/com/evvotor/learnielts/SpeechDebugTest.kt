/*
 * Tests the developer-only speech debugging screen against the stub backend. The developer account
 * records one word and skips the rest. The test checks progress both through the on-screen counter
 * and in the speech_debug_progress preferences. A second test confirms that an ordinary registered
 * user sees no entry. signIn fills the agreement and login form itself and calls passLaunchStages
 * before waiting for the home screen.
 */
package com.evvotor.learnielts

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SpeechDebugTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
    /**
     * Prints the whole semantics tree when the wait times out, then rethrows.
     */
    private fun waitForText(text: String, ms: Long = 10_000) = try { compose.waitUntil(ms) { count(text) > 0 } } catch (e: Throwable) {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw e }

    private fun signIn(user: String) {
        compose.onNodeWithText("同意并开始").performClick()
        compose.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(user)
        // Both tests use the password secret1; the second registers its user with that same
        // password.
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret1")
        compose.onNodeWithText("登录").performClick()
        compose.passLaunchStages()
        waitForText("左滑打开抽屉菜单")
    }

    // 开发者（用户 1）从首页进入听写调试：录一个词提交识别，跳到下一词，进度存在 speech_debug_progress
    @Test
    fun developerRecordsAWordAndProgressIsKept() {
        signIn(StubBackend.DEVELOPER)
        waitForText("听写调试")
        compose.onNodeWithText("听写调试").performScrollTo().performClick()
        waitForText("听写调试设置")
        compose.onNodeWithText("GRE").performClick()
        compose.onNodeWithText("GRE_Core.db").performClick()
        waitForText("0/3")
        Microphone.say("obscure")
        compose.onNodeWithContentDescription("Record").performClick()
        compose.waitUntil(5_000) { Microphone.consumed }
        // A short real pause after the last audio bytes are read, before the second click stops
        // recording.
        Thread.sleep(100)
        compose.onNodeWithContentDescription("Record").performClick()
        // 识别结果显示在单词下方
        compose.waitUntil(30_000) { count("obscure") == 2 }
        compose.onNodeWithText("Skip").performClick()
        waitForText("1/3")
        compose.onNodeWithText("返回全部").performClick()
        waitForText("听写调试设置")
        val prefs = compose.activity.getSharedPreferences("speech_debug_progress", Context.MODE_PRIVATE)
        // The key joins the category and the file name; one finished word gives 1.
        assertEquals(1, prefs.getInt("progress_GRE_GRE_Core.db", 0))
        // 再进入：从下一词接着调试，已调试的词计入进度
        compose.onNodeWithText("GRE").performClick()
        compose.onNodeWithText("GRE_Core.db").performClick()
        // Re-entering resumes at the next word, verbose, not at obscure.
        waitForText("verbose")
        waitForText("1/3")
        // 跳过余下两词：全部调试完，不再回到已调试的词
        compose.onNodeWithText("Skip").performClick()
        waitForText("2/3")
        compose.onNodeWithText("Skip").performClick()
        waitForText("All words debugged!")
        // Once all three words are done, no node shows obscure any more.
        assertEquals(0, count("obscure"))
    }

    // 非开发者账号的首页没有听写调试入口
    @Test
    fun entryIsHiddenForOtherUsers() {
        // A nanoTime suffix keeps the user name unique across runs against the same backend.
        val user = "nodev${System.nanoTime()}"
        call("POST", "register", """{"username":"$user","password":"secret1"}""")
        compose.signInAndOpenDrawer(user)
        assertFalse(count("听写调试") > 0)
    }
}
