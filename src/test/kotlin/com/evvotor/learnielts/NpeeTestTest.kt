/*
 * Tests the Npee mock exam against the stub backend. The UI test takes a paper from the drawer and
 * answers one reading question and one writing part. It checks that objective questions are scored
 * while writing is listed as awaiting marking. The second test drives NpeeViewModel directly, with
 * an AuthViewModel profile set by hand, to check per-section weights, case-insensitive answers,
 * and a failed load once the profile has no content group. Both tests need a user whose new group
 * is active, which userWithActiveGroup sets up.
 */
package com.evvotor.learnielts

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.NpeeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NpeeTestTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 替身后端上注册用户、建小组并设为当前内容小组，返回 (用户名, 小组 id)
    private fun userWithActiveGroup(): Pair<String, Int> {
        val (name, token) = registerUser("npee")
        return name to activateNewGroup(token, "考研")
    }

    /**
     * Runs the paused main looper every 20 ms until done returns true or 10 seconds pass. On
     * timeout it returns silently, so the assertions that follow report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun paperFromTheDrawerIsScoredWithUnansweredQuestionsWrong() {
        val (name, _) = userWithActiveGroup()
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("真题模考").performScrollTo().performClick()
        compose.onNodeWithText("考研英语一").performScrollTo().performClick()
        waitForText("npee-2024-english-1")
        compose.onNodeWithText("npee-2024-english-1").performClick()
        waitForText("2024年考研英语（一）")
        // The exam page is one scrollable list; scrolling to each node first brings lazily
        // composed items into the tree before they are clicked.
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("A) Store what we learn."))
        compose.onNodeWithText("A) Store what we learn.").performClick() // 阅读第21题答对：2.0
        list.performScrollToNode(hasText("Part A"))
        // After scrolling to Part A, the first Your Answer field is the one for writing A.
        compose.onAllNodes(hasSetTextAction() and hasText("Your Answer"))[0].performTextInput("Dear Tom")
        compose.onNodeWithText("Finish Test").performClick()
        // Only question 21 was answered, worth 2.0; every other objective question counts as
        // wrong, so the score is 2.0.
        waitForText("客观题得分：2.0")
        compose.onNodeWithText("写作 A（待批改）：Dear Tom").assertExists()
        compose.onNodeWithText("写作 B（待批改）：未作答").assertExists()
    }

    @Test
    fun scoringWeighsPartsIgnoresCaseAndNeedsAnActiveGroup() {
        val (_, gid) = userWithActiveGroup()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val auth = AuthViewModel(app)
        // Sets the profile straight into the view model's backing state with the new group's id,
        // so no sign-in is needed.
        auth._profile.value = UserProfile(1, "a", null, gid, "STANDARD", null)
        val vm = NpeeViewModel(app, auth)
        vm.loadExam("npee-2024-english-1.json")
        // loadExam completes asynchronously, so the looper is run until the exam arrives.
        idleUntil { vm.currentExam.value != null }
        vm.updateUserAnswer(1, "a")   // 完形答对（小写也算）：0.5
        vm.updateUserAnswer(2, "A")   // 完形答错
        vm.updateUserAnswer(41, "A")  // 新题型匹配答对：2.0
        vm.updateUserAnswer(43, "B")  // 排序答对：2.0；其余未答算错
        // Question number -2 holds the translation answer, as translationAnswer below reads back.
        vm.updateUserAnswer(-2, "essay")
        vm.calculateAndFinalizeScores()
        // 0.5 for question 1, plus 2.0 for question 41 and 2.0 for question 43, gives 4.5; the
        // wrong and unanswered questions add nothing.
        assertEquals(4.5f, vm.examScore.value!!.readingScore, 0.001f)
        assertEquals("essay", vm.examScore.value!!.translationAnswer)

        // 没有当前内容小组：不请求试卷，成绩不变
        auth._profile.value = UserProfile(1, "a", null, null, null, null)
        // Waits until the auth view model derives a null content prefix from the group-less
        // profile; otherwise loadExam could still use the old prefix.
        idleUntil { auth.contentPrefix.value == null }
        vm.loadExam("npee-2024-english-1.json")
        // The failed load leaves currentExam null even though an exam was loaded earlier, and sets
        // this fixed message.
        idleUntil { vm.errorMessage.value != null }
        assertNull(vm.currentExam.value)
        assertEquals("加载试卷失败，请重试", vm.errorMessage.value)
    }
}
