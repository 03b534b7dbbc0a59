/*
 * Drives MainActivity through the launch stages that follow login, against the stub backend:
 * weekly words, then the daily short, then home. Each test starts the stub backend in the
 * constructor, gets a fresh view-model factory from the outer rule, and has the Compose rule
 * launch the activity. One test hides the daily short by overlaying an empty shorts manifest. The
 * last test checks that a second launch shows the launch screen synced during the first.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// 启动阶段：登录后本周词汇 → 每日短文 → 首页；内容缺失的阶段被跳过；上次同步的开屏配置在下次启动时显示
@RunWith(AndroidJUnit4::class)
class LaunchStageTest {
    init { StubBackend.start() }

    /**
     * Order 0 makes this rule wrap the Compose rule, so the factory is in place before
     * MainActivity is created.
     */
    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 seconds until any node contains the text as a substring; waitUntil throws
     * when the time runs out.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun weeklyWordsThenDailyShortThenHome() {
        compose.logIn(registerUser("ls").first)
        waitForText("本周词汇")
        compose.onNodeWithText("harvest").assertExists()
        compose.onNodeWithText("今年秋天，山谷里的农民们获得了创纪录的丰收。").assertExists()
        compose.onNodeWithText("继续").performClick()
        waitForText("每日短文")
        compose.onNodeWithText("Mary Oliver · Daily Short").assertExists()
        compose.onNodeWithText("Pay attention to the small things.").assertExists()
        compose.onNodeWithText("继续").performClick()
        waitForText("左滑打开抽屉菜单")
    }

    @Test
    fun emptyShortsManifestPassesOverTheDailyShort() {
        // A file under the stub's content overlay replaces the shorts manifest for this test only,
        // and the finally block deletes it so later tests see the normal manifest.
        val shorts = File(StubBackend.contentOverlay, "content.example/manifests/shorts.json")
        shorts.parentFile.mkdirs()
        shorts.writeText("[]")
        try {
            compose.logIn(registerUser("ls").first)
            waitForText("本周词汇")
            compose.onNodeWithText("继续").performClick()
            // Waits on the menu button that marks the home screen, not on the daily short title,
            // so the next line can assert that the daily short never appeared.
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("打开菜单")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("每日短文").assertDoesNotExist()
        } finally {
            shorts.delete()
        }
    }

    @Test
    fun nextStartShowsTheLaunchScreenThatThisStartSynced() {
        compose.signIn(registerUser("ls").first)
        // The second launch of MainActivity comes after the first start has synced the
        // launch-screen config, so it is the one that shows it; use closes the scenario at the
        // end.
        ActivityScenario.launch(MainActivity::class.java).use {
            // launch_screen.json：daily_shorts 版式，内容为 shorts/2.json；之后已登录，进入本周词汇
            waitForText("A journey of a thousand miles begins with a single step.")
            compose.onNodeWithText("继续").performClick()
            waitForText("本周词汇")
        }
    }
}
