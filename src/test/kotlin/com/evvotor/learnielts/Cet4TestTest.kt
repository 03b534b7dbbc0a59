/*
 * Runs the CET-4 mock paper twice through the UI and once by driving Cet4ViewModel directly. The
 * UI tests first register a user whose group is active on the stub backend. They then reach the
 * paper through the drawer, and openPaper returns once the paper's first text shows. The direct
 * test builds its own AuthViewModel whose profile carries that group's id, loads the paper by file
 * name and checks the computed scores.
 */
package com.evvotor.learnielts

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.app.Application
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.Cet4ViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class Cet4TestTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to fifteen seconds for any node containing the text.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 替身后端上注册用户、建小组并设为当前内容小组（与 App 调用的接口相同），返回 (用户名, 小组 id)
    private fun userWithActiveGroup(): Pair<String, Int> {
        val (name, token) = registerUser("cet")
        return name to activateNewGroup(token, "四级")
    }

    private fun openPaper() {
        val (name, _) = userWithActiveGroup()
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("真题模考").performScrollTo().performClick()
        compose.onNodeWithText("四级真题").performClick()
        waitForText("2023年12月 - 第1套")
        compose.onNodeWithText("2023年12月 - 第1套").performClick()
        waitForText("Why reading matters.")
    }

    @Test
    fun paperFromTheDrawerIsScoredWithUnansweredQuestionsWrong() {
        openPaper()
        compose.onNodeWithText("进入下一部分").performClick()
        waitForText("A) A new library opened.")
        compose.onNodeWithText("A) A new library opened.").performClick()
        compose.onNodeWithText("进入下一部分").performClick()
        waitForText("交卷")
        compose.onNodeWithText("交卷").performClick()
        // Only one listening choice was picked, so listening shows that item's 7.1. Untouched
        // reading scores 0.0 and the translation reads as unanswered.
        waitForText("听力得分：7.1")
        compose.onNodeWithText("阅读得分：0.0").assertExists()
        compose.onNodeWithText("翻译（待批改）：未作答").assertExists()
    }

    @Test
    fun leavingMidTestAsksThenShowsTheSnackbar() {
        openPaper()
        // A back press opens a leave prompt, and "继续作答" keeps the paper open. After the second
        // press, "退出" shows the snackbar and returns to the paper list.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("继续作答").performClick()
        compose.onNodeWithText("Why reading matters.").assertExists()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("退出").performClick()
        waitForText("已退出当前测试")
        waitForText("2023年12月 - 第1套")
    }

    @Test
    fun scoringMatchesAnswersIgnoringCaseAndCountsUnansweredAsWrong() {
        val (_, gid) = userWithActiveGroup()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val auth = AuthViewModel(app)
        // The profile's fourth field is set to the id of the group created above.
        auth._profile.value = UserProfile(1, "a", null, gid, "STANDARD", null)
        val vm = Cet4ViewModel(app, auth)
        vm.loadExam("cet4-paper-202312-01.json")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls until the exam is loaded. Each round idles Robolectric's main looper so posted
        // work runs, then sleeps 20 ms, giving up after ten seconds.
        while (vm.currentExam.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        vm.updateUserAnswer(1, "a")      // 听力第1题，小写也算对：7.1
        vm.updateUserAnswer(46, "A")     // 阅读 C 篇答错
        // Ids -1 and -2 hold the writing and translation answers, which the score returns exactly
        // as entered.
        vm.updateUserAnswer(-1, "essay") // 写作
        vm.updateUserAnswer(-2, "Tea has a long history in China.")
        vm.calculateAndFinalizeScores()
        val score = vm.examScore.value!!
        assertEquals(7.1f, score.listeningScore, 0.001f)
        assertEquals(0f, score.readingScore, 0.001f)
        assertEquals("essay", score.writingAnswer)
        assertEquals("Tea has a long history in China.", score.translationAnswer)
    }
}
