/*
 * Tests word flash mode in two ways. WordFlashTest goes through the drawer, picks the 120 BPM
 * track, creates a custom two-word list and steps through word, definition and picture with taps.
 * WordFlashTapRuleTest builds WordFlashViewModel directly with its dictionary and auth view models
 * and prepares a one-word session. It pauses the player and seeks it to chosen positions, so each
 * onUserTap is scored against a known time. Every rule test must first pass the five grace beats,
 * which leaves the beat index at 5.
 */
package com.evvotor.learnielts

import android.app.Application
import android.os.Looper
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
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.utils.WordFlashListManager
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.ContentType
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import com.evvotor.learnielts.viewmodel.TapResult
import com.evvotor.learnielts.viewmodel.WordFlashViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WordFlashTest {
    /**
     * Starts or reuses the shared backend so sign-in has a server.
     */
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aCustomListFlashesWordDefinitionAndPictureOnTheBeats() {
        // Only the username is needed; all of the list's setup happens in the UI.
        val (user, _) = registerUser("flash")
        compose.signIn(user)

        // 抽屉：单词快闪 → 音乐 → 新建单词列表并选它
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("单词快闪").performScrollTo().performClick()
        // The music list loads asynchronously before the track can be picked.
        waitForText("节拍练习 120 BPM")
        compose.onNodeWithText("节拍练习 120 BPM").performClick()
        waitForText("选择单词源")
        compose.onNodeWithContentDescription("创建列表").performClick()
        compose.onNode(hasSetTextAction() and hasText("列表名称")).performTextInput("水果")
        // Words are typed mixed-case and comma-separated; the assertion below shows they are
        // stored trimmed and lowercased.
        compose.onNode(hasSetTextAction() and hasText("单词列表", substring = true)).performTextInput("Apple, cat")
        compose.onNodeWithText("保存").performClick()
        waitForText("2 词")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Reads the list back from WordFlashListManager to confirm the save reached local storage,
        // not just the screen.
        assertEquals(listOf("apple", "cat"), WordFlashListManager.getWordsForList(app, "水果"))
        compose.onNodeWithText("水果").performClick()

        // 开始后每次点按进入下一拍：单词 → 释义 → 图片 → 下一个词
        waitForText("apple")
        // The first tap starts playback; after that each tap reads "Tap!".
        compose.onNodeWithText("Tap to Start").performClick()
        waitForText("Tap!")
        compose.onNodeWithText("Tap!").performClick()
        waitForText("苹果")
        compose.onNodeWithText("Tap!").performClick()
        // The picture shows up as a node described by the word, and it can load after the tap, so
        // the test polls.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("apple")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Tap!").performClick()
        waitForText("cat")
    }
}

/** The tap-scoring rule of WordFlashViewModel, on the 120 BPM beats (1000, 1500, ... 6500 ms). */
@RunWith(AndroidJUnit4::class)
class WordFlashTapRuleTest {
    /**
     * Starts the backend before the view models below are built, since they come up in the same
     * initializers.
     */
    private val base = StubBackend.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built by hand on the application context; no compose rule or activity is involved.
     */
    private val vm = WordFlashViewModel(app, DictionaryViewModel(app), AuthViewModel(app))

    // 准备好节拍并开始，播放器停住，由测试定位置；前 5 拍为宽限期
    private fun startAndPassGraceBeats() {
        // One word is enough because the content keeps cycling through word, definition and
        // picture.
        vm.prepareSession(
            WordFlashMusicItem("120", "https://cdn.example/wordflash/music/tick120.wav", "https://cdn.example/wordflash/beats/tick120.json"),
            listOf("apple")
        )
        // Loading finishes through main-looper work, so the loop idles the looper and sleeps; on
        // timeout it just exits and the asserts that follow fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (vm.wordFlashItems.value.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        vm.onUserTap()
        assertTrue(vm.isPlaying.value)
        // Pausing freezes the position, so every later tap is judged at the exact spot set by
        // seekTo.
        vm.exoPlayer.pause()
        // Grace beats score HIT even at position 0; starting from WORD, each tap moves one step
        // through the cycle, and five taps leave the beat index at 5.
        val types = (0 until 5).map {
            vm.exoPlayer.seekTo(0)
            vm.onUserTap()
            assertEquals(TapResult.HIT, vm.tapResult.value)
            vm.contentType.value
        }
        assertEquals(listOf(ContentType.DEFINITION, ContentType.IMAGE, ContentType.WORD, ContentType.DEFINITION, ContentType.IMAGE), types)
        assertEquals(5, vm.currentBeatIndex.value)
    }

    /**
     * Seeks, taps and returns the score the view model recorded for that tap.
     */
    private fun tapAt(ms: Long): TapResult {
        vm.exoPlayer.seekTo(ms)
        vm.onUserTap()
        return vm.tapResult.value
    }

    @Test
    fun tapsWithin300MsOfTheBeatHit() {
        startAndPassGraceBeats()
        // 第 6 拍在 3500 ms：3200 与 3800 都算命中，命中后等下一拍（4000 ms）
        assertEquals(TapResult.HIT, tapAt(3200))
        assertEquals(6, vm.currentBeatIndex.value)
        // After the hit the next beat is at 4000 ms, and 4300 is exactly 300 ms late, so it still
        // counts.
        assertEquals(TapResult.HIT, tapAt(4300))
        assertEquals(7, vm.currentBeatIndex.value)
        assertTrue(vm.isPlaying.value)
    }

    @Test
    fun anEarlyTapMissesAndPauses() {
        startAndPassGraceBeats()
        // 3199 ms is 301 ms before the 3500 ms beat, one past the window, so the beat index stays
        // at 5.
        assertEquals(TapResult.MISS_EARLY, tapAt(3199))
        assertFalse(vm.isPlaying.value)
        assertEquals(5, vm.currentBeatIndex.value)
    }

    @Test
    fun aLateTapMissesAndPauses() {
        startAndPassGraceBeats()
        // 3801 ms is 301 ms after the 3500 ms beat, so the tap counts as late and playback stops.
        assertEquals(TapResult.MISS_LATE, tapAt(3801))
        assertFalse(vm.isPlaying.value)
        // 再点一次从第一拍重新开始
        vm.onUserTap()
        assertTrue(vm.isPlaying.value)
        // The restart resets the beat index to 0, so the grace beats apply again.
        assertEquals(0, vm.currentBeatIndex.value)
    }
}
