/*
 * Provides a fake microphone fed by espeak-ng and uses it to test the spoken fill-in test, the
 * flip-card speak practice, SpeechPracticeComponent on its own, and the homophone check.
 * Microphone.say synthesises a WAV and converts it to 16 kHz 16-bit samples. It installs them as
 * Robolectric's AudioRecord source, and tests hold Record until Microphone.consumed is true.
 * Server effects are confirmed by counting request lines in target/stub-backend.log.
 * signInWithTodaysWords gives each UI test a plan whose words for today are water and happy.
 */
package com.evvotor.learnielts

import android.Manifest
import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.ui.screen.SpeechPracticeComponent
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The microphone for tests: espeak-ng says a word, resampled to the recorder's 16 kHz, and Robolectric's
 * AudioRecord reads it once (then nothing more).
 */
object Microphone {
    /**
     * Volatile because the recorder reads and advances these while the test thread polls consumed
     * and replaces them. consumed is true before any say, since both start empty.
     */
    @Volatile private var speech = ByteArray(0)
    @Volatile private var pos = 0
    val consumed get() = pos >= speech.size

    fun say(text: String) {
        val wav = File.createTempFile("say", ".wav")
        // Blocks until espeak-ng exits, then reads its output file whole.
        ProcessBuilder("espeak-ng", "-w", wav.path, text).start().waitFor()
        val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        wav.delete()
        // The sample rate is read at byte 24, where the canonical WAV header keeps it.
        val rate = b.getInt(24)
        var p = 12
        // Walks RIFF chunks from byte 12. Each chunk has a 4-byte id and a 4-byte size, so the
        // next starts 8 + size further on, until the data chunk.
        while (String(b.array(), p, 4) != "data") p += 8 + b.getInt(p + 4)
        // Samples are read as 16-bit little-endian shorts, so the WAV is taken to be 16-bit mono.
        val src = b.position(p + 8).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The length scales by 16000 / rate; for example, 22050 samples at 22050 Hz become 16000.
        val n = (src.limit().toLong() * 16000 / rate).toInt()
        val out = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Resamples to the nearest lower input sample: output i takes input i·rate/16000, clamped
        // to the last sample. At 22050 Hz, output 100 takes input 137.
        for (i in 0 until n) out.putShort(src.get(minOf((i.toLong() * rate / 16000).toInt(), src.limit() - 1)))
        speech = out.array()
        pos = 0
        // Each read copies what is left, up to the requested size, and returns 0 once the speech
        // is used up.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val k = minOf(sizeInBytes, speech.size - pos)
                System.arraycopy(speech, pos, audioData, offsetInBytes, k)
                pos += k
                return k
            }
        })
        // Grants RECORD_AUDIO so the app's recorder may open.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SpeechRecognitionTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String, ms: Long = 10_000) = try { compose.waitUntil(ms) { has(text) } } catch (e: Throwable) {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw e }

    // 登录；服务器上该用户有一个计划，今日新词 water、happy
    private fun signInWithTodaysWords() {
        val (user, token) = registerUser("speak")
        val plan = call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"Band7.db","daily_count":2}""", token)
        val planId = Regex("\"id\": (\\d+)").find(plan)!!.groupValues[1]
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now()}","words":["water","happy"]}""", token)
        compose.signIn(user)
        waitForText("学习 2 词")
    }

    // 按住话筒，等录音读完麦克风里的话再松开
    private fun holdAndSay(word: String) {
        Microphone.say(word)
        compose.onNodeWithContentDescription("Record").performTouchInput { down(center) }
        compose.waitUntil(5_000) { Microphone.consumed }
        Thread.sleep(100)
        compose.onNodeWithContentDescription("Record").performTouchInput { up() }
    }

    @Test
    fun spokenWordTestMatchesReportsAndFinishes() {
        signInWithTodaysWords()
        // 今天学过这两个词（单词日历）
        FileHelper.saveTodaysList(ApplicationProvider.getApplicationContext(), "雅思核心", listOf("water", "happy"))

        // 抽屉：读词填空 → 已学单词 → 今天 → 开始
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("读词填空").performScrollTo().performClick()
        compose.onNodeWithText("已学单词").performClick()
        waitForText("选择日期开始读词填空")
        compose.onNodeWithText("${LocalDate.now()}（2词）").performClick()
        compose.onNodeWithText("开始").performClick()
        waitForText("请大声读出对应的英文单词")

        // 题目顺序随机：按释义认出本题的词；读对后显示识别结果与单词
        val first = if (has("水")) "water" else "happy"
        holdAndSay(first)
        waitForText("下一题", 30_000)
        // Exactly two nodes show the word: the recognition result and the word itself.
        compose.onAllNodes(hasText(first)).assertCountEquals(2)
        compose.onNodeWithText("下一题").performClick()

        // 读错两次后出现“跳过 / 反馈并通过”；反馈交给服务器，该词算通过
        val log = File("target/stub-backend.log")
        // The split count is the number of occurrences plus one; only differences between calls
        // are used.
        fun recognitions() = log.readText().split("recognize-speech-transient HTTP/1.1\" 200").size
        repeat(2) {
            val before = recognitions()
            holdAndSay("book")
            // Each wrong attempt waits for one more successful recognition request and for 识别中 to
            // disappear, so the two failures are counted separately.
            compose.waitUntil(30_000) { recognitions() > before && !has("识别中") }
        }
        compose.onNodeWithText("反馈并通过").performClick()
        waitForText("测试结果")
        compose.onNodeWithText("正确：2 / 2   正确率：100%").assertExists()
        // The error report reached the server and got status 200.
        assertTrue("report-recognition-error HTTP/1.1\" 200" in log.readText())
    }

    @Test
    fun flipCardSpeakPracticeRecognisesTheWord() {
        signInWithTodaysWords()
        compose.onNodeWithText("学习 2 词").performScrollTo().performClick()
        waitForText("1/2")
        val log = File("target/stub-backend.log")
        // Counts recognition requests before practice starts, so the final assert sees a new one.
        val before = log.readText().split("recognize-speech-transient HTTP/1.1\" 200").size
        compose.onNodeWithContentDescription("练习").performClick()
        waitForText("Speak (朗读)")
        compose.onNodeWithText("Speak (朗读)").performClick()
        waitForText("Hold to Speak")
        // Speaks whichever of the two words the card shows, judged by its example sentence.
        holdAndSay(if (has("Please drink more water.")) "water" else "happy")
        // 识别后回到卡片
        compose.waitUntil(30_000) { !has("Hold to Speak") && has("1/2") }
        assertTrue(log.readText().split("recognize-speech-transient HTTP/1.1\" 200").size > before)
    }

    // 练习组件读过一次后换了词和回调，再按住说话：按新词判定，结果交给新回调
    @Test
    fun speechPracticeChecksTheCurrentWordAfterItChanges() {
        signInWithTodaysWords()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val auth = AuthViewModel(app)
        val dict = DictionaryViewModel(app)
        val oldResults = mutableListOf<Boolean>()
        val newResults = mutableListOf<Boolean>()
        var word by mutableStateOf("water")
        var onResult by mutableStateOf<(Boolean) -> Unit>({ oldResults += it })
        // Replaces MainActivity's content with the component alone. word and onResult are snapshot
        // state, so changing them recomposes the component with the new values.
        compose.runOnUiThread { compose.activity.setContent { SpeechPracticeComponent(word, auth, dict, onResult) } }
        waitForText("Hold to Speak")
        holdAndSay("water")
        compose.waitUntil(30_000) { oldResults.isNotEmpty() }
        word = "happy"
        onResult = { newResults += it }
        // Lets recomposition apply the new word and callback before the second recording.
        compose.waitForIdle()
        holdAndSay("happy")
        // Waits for either callback; the asserts then require that only the new callback received
        // the second result.
        compose.waitUntil(30_000) { oldResults.size > 1 || newResults.isNotEmpty() }
        assertEquals(listOf(true), newResults)
        assertEquals(listOf(true), oldResults)
    }

    @Test
    fun homophonesCountAsTheWord() = runBlocking {
        val dict = DictionaryViewModel(ApplicationProvider.getApplicationContext())
        // Letter case is ignored, and listed homophone pairs count while unrelated words do not.
        assertTrue(dict.checkIfHomophones("right", "write"))
        assertTrue(dict.checkIfHomophones("Sea", "see"))
        assertFalse(dict.checkIfHomophones("red", "write"))
        assertFalse(dict.checkIfHomophones("apple", "book"))
        // 两个都不在同音表里的词不算同音
        assertFalse(dict.checkIfHomophones("cat", "dog"))
    }
}
