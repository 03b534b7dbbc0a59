/*
 * Drives the star-map screen and the once-only plan-completion animation through MainActivity
 * under Robolectric, with server state seeded beforehand through call() against StubBackend. The
 * page's JavaScript never runs here, so each test finds the WebView in the view tree and reads its
 * Robolectric shadow for the loaded URL and the last evaluated script. The test then plays the
 * page's part by firing onPageFinished and calling the WebAppInterface bridge. Order matters: the
 * page must be "finished" before the bridge is called, and the main looper must be idled so that
 * posted scripts reach the WebView.
 */
package com.evvotor.learnielts

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.ui.screen.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Every run gets the same 411×891 dp screen, so layout-dependent lookups such as scrolled drawer
 * items behave the same each time.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StarMapTest {
    /**
     * Runs in the field initializer, so the backend is up and its URL property is set before
     * either rule launches the activity; later calls return the cached URL without starting a
     * second process.
     */
    private val base = StubBackend.start()

    /**
     * Order 0 makes the factory reset run before the order-1 compose rule creates the activity and
     * its view models.
     */
    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match over the merged semantics tree, so it is true as soon as any node's text
     * contains the fragment.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = compose.waitUntil(10_000) { has(text) }

    // 页面脚本经 View.post 送出，先让主线程消息队列跑完
    private fun idleMain() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * Depth-first search from the decor view; if several WebViews exist, the last one visited
     * wins, and the `!!` throws if none is attached yet.
     */
    private fun webView(): WebView {
        var found: WebView? = null
        fun search(v: View) {
            if (v is WebView) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i))
        }
        // onActivity runs the search on the main thread against the live activity of the scenario.
        compose.activityRule.scenario.onActivity { search(it.window.decorView) }
        return found!!
    }

    // 星图 IELTS_Core.db：apple 已掌握、water 遗忘，其余未学；页面（JS）在 Robolectric 里不运行，由测试代它调用 JS 桥
    @Test
    fun starMapHandsTheWordsAndStatusesToThePageAndATapShowsTheDefinition() {
        // The token lets the test seed statuses directly on the server before signing in through
        // the UI.
        val (user, token) = registerUser("star")
        call("POST", "learning/word-status", """{"word":"apple","status":"mastered"}""", token)
        call("POST", "learning/word-status", """{"word":"water","status":"lapsed"}""", token)
        compose.signIn(user)

        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("单词星图").performScrollTo().performClick()
        // The database list loads asynchronously, so the test waits for the entry before clicking
        // it.
        waitForText("IELTS_Core.db")
        compose.onNodeWithText("IELTS_Core.db").performClick()
        // The first two loading stages finish on their own; the third stays waiting until the page
        // reports ready.
        waitForText("正在载入星图坐标... ✅ 完成")
        waitForText("正在获取单词状态... ✅ 完成")
        compose.onNodeWithText("正在准备渲染引擎... ⏳ 等待中").assertExists()

        val view = webView()
        val page = shadowOf(view)
        assertEquals("file:///android_asset/star_renderer.html", page.lastLoadedUrl)
        // 页面载入完成：Android 调 init()，页面的 init() 再回调 onJsReady()，之后收到星星与状态
        page.webViewClient.onPageFinished(view, page.lastLoadedUrl)
        // onPageFinished alone must produce the init() call; no bridge method has been touched
        // yet.
        assertEquals("javascript:init();", page.lastEvaluatedJavascript)
        val bridge = page.getJavascriptInterface("AndroidInterface") as WebAppInterface
        bridge.onJsReady()
        // idleMain runs inside the poll because the script is posted to the main looper; without
        // it lastEvaluatedJavascript would stay at init().
        compose.waitUntil(10_000) { idleMain(); page.lastEvaluatedJavascript.startsWith("javascript:renderStarMap(") }
        val sent = page.lastEvaluatedJavascript
        // Words with no seeded status still appear, as unlearned: apple and water carry the two
        // seeded values, while book and friend fall back.
        assertTrue(sent, sent.contains("\"statuses\":{\"apple\":\"mastered\",\"book\":\"unlearned\",\"friend\":\"unlearned\",\"water\":\"lapsed\"}"))
        assertTrue(sent, sent.contains("{\"word\":\"apple\",\"x\":0.2,\"y\":0.3}"))
        // The waiting stage disappears once renderStarMap has been sent.
        compose.waitUntil(10_000) { !has("正在准备渲染引擎") }

        // 点一颗星：页面调 showDefinition，弹出释义
        bridge.showDefinition("apple")
        // The dialog appears asynchronously after the bridge call, so the test polls for it
        // instead of asserting at once.
        compose.waitUntil(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("释义", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // Dismissing it leaves no dialog over the screen for the error step.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // 页面报错：显示渲染引擎失败
        bridge.onJsError("canvas unsupported")
        waitForText("准备渲染引擎失败")
    }

    // 计划 IELTS_Core.db 的 8 个词都已掌握：登录后播放一次完成动画（星图、标题、滚动正文），回到主页后不再播放
    @Test
    fun finishingEveryWordOfAPlanPlaysTheCompletionAnimationOnce() {
        val (user, token) = registerUser("done")
        val plan = call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"IELTS_Core.db","daily_count":8}""", token)
        // Takes the first `"id": <digits>` in the response, which relies on the server printing a
        // space after the colon.
        val planId = Regex("\"id\": (\\d+)").find(plan)!!.groupValues[1].toInt()
        val words = listOf("apple", "book", "friend", "learning", "water", "world", "beautiful", "teacher")
        // Dates the eight words yesterday; joinToString turns the list into a JSON array such as
        // ["apple","book",…].
        call("POST", "plans/$planId/daily_words",
            """{"word_date":"${java.time.LocalDate.now().minusDays(1)}","words":[${words.joinToString(",") { "\"$it\"" }}]}""", token)
        words.forEach { call("POST", "learning/word-status", """{"word":"$it","status":"mastered"}""", token) }
        compose.signIn(user)
        // With every plan word mastered, sign-in lands on the completion title instead of the
        // plain home screen.
        waitForText("你的宇宙，星光璀璨")

        val view = webView()
        val page = shadowOf(view)
        assertEquals("file:///android_asset/star_completion_animation.html", page.lastLoadedUrl)
        page.webViewClient.onPageFinished(view, page.lastLoadedUrl)
        // The safe call covers the moment before any script has been evaluated, when the value is
        // still null.
        compose.waitUntil(10_000) { idleMain(); page.lastEvaluatedJavascript?.startsWith("javascript:playCompletionAnimation(") == true }
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("apple"))

        // 星星 11 秒、标题 3 秒、正文滚动 80 秒，之后出现“回到主页”
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(15_000)
        compose.mainClock.advanceTimeBy(82_000)
        // Auto-advance is restored so that the following waits can let the UI settle normally.
        compose.mainClock.autoAdvance = true
        waitForText("回到主页")
        compose.onNodeWithText("回到主页").performClick()
        compose.waitUntil(10_000) { !has("你的宇宙，星光璀璨") }
        val prefs = compose.activity.getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
        // Only this plan's id is stored, which is what keeps the animation from replaying after
        // the return home.
        assertEquals(setOf(planId.toString()), prefs.getStringSet("animation_played_plans", null))
    }
}
