/*
 * Drives the audiobook and intensive-listening screens of MainActivity under Robolectric against
 * the stub backend, which StubBackend.start() provides for each test instance. Each test registers
 * a user through helpers and may create and activate a group. It then signs in through the UI,
 * opens a drawer entry and waits on visible text. The factory rule has the lower order, so it
 * wraps the compose rule and is in place before the activity launches.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AudioBookTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for any node containing the text as a substring, and fails the test after ten seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 在替身后端注册；withGroup 时像 App 一样建小组并设为当前内容小组
    private fun newUser(withGroup: Boolean): String {
        val (name, token) = registerUser("ab")
        if (withGroup) activateNewGroup(token, "听书小组")
        return name
    }

    private fun signInAndOpen(name: String, entry: String) {
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText(entry).performScrollTo().performClick()
    }

    @Test
    fun activeGroupListsTheBookAndItsChapters() {
        signInAndOpen(newUser(withGroup = true), "有声书")
        waitForText("The Little Prince")
        compose.onNodeWithText("The Little Prince").performClick()
        waitForText("Once when I was six years old")
        compose.onNodeWithText("It was a picture of a boa constrictor.").assertExists()
        compose.onNodeWithContentDescription("Chapters").performClick()
        // The chapter list must show a second chapter, so more than one chapter has to arrive.
        waitForText("Chapter 2")
    }

    @Test
    fun noActiveGroupShowsAnEmptyList() {
        signInAndOpen(newUser(withGroup = false), "有声书")
        waitForText("暂无有声书")
        // 给书单请求留出时间：无前缀时不发请求，书单保持为空
        Thread.sleep(1000)
        compose.waitForIdle()
        compose.onNodeWithText("暂无有声书").assertExists()
        // This is checked after the pause so that a late book-list response would have had time to
        // show the title.
        compose.onNodeWithText("The Little Prince").assertDoesNotExist()
    }

    // 精听：小组清单里的一项，打开后显示字幕句子
    @Test
    fun activeGroupListsTheListeningItemAndItsSubtitles() {
        signInAndOpen(newUser(withGroup = true), "精听")
        waitForText("A Morning in the Park")
        compose.onNodeWithText("A Morning in the Park").performClick()
        waitForText("The park is quiet in the morning.")
    }
}
