/*
 * Covers the periodical shelf, whose issues are .sava files. Importing a source needs a token that
 * the stub server accepts, downloading an issue is allowed, and reading it needs a subscription.
 * The first test tries an expired source and a wrong token before a valid import, downloads the
 * issue into filesDir, and is refused when it opens it. The second test seeds an imported manifest
 * and a demo issue built by SavaFileMaker and marks the signed-in profile as VIP. It then checks
 * that the reader writes the first page's PDF to the cache and displays that page.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.viewmodel.AuthViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

// 期刊书架（.sava）：导入刊源、下载、订阅后阅读
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class PeriodicalTest {
    init { StubBackend.start() }

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    // 等待时也要让主线程跑起来（网络结果在主线程上弹 Toast）
    private fun waitForToast(text: String) = compose.waitUntil(15_000) {
        // idleMainLooper runs pending main-thread tasks, including the one that shows the toast,
        // before each check of the latest toast text.
        ShadowLooper.idleMainLooper()
        ShadowToast.getTextOfLatestToast() == text
    }
    /**
     * A getter, so each use queries the tree again for the field with this hint.
     */
    private val tokenField get() = compose.onNode(hasSetTextAction() and hasText("粘贴 Token / Cookie"))

    private fun signInAndOpenShelf() {
        val name = "sava${System.nanoTime()}"
        // Registers over HTTP rather than through the UI, then signs in with that name.
        call("POST", "register", """{"username":"$name","password":"secret1"}""")
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("文章阅读").performScrollTo().performClick()
        compose.onNodeWithText("期刊书架").performScrollTo().performClick()
    }

    // 刊源要服务器验证的 Token（失效的刊源 404、错的 Token 403）；下载不设限，未订阅打不开
    @Test
    fun importSourceDownloadIssueAndNeedSubscriptionToRead() {
        signInAndOpenShelf()
        waitFor("书架空空如也")
        compose.onNodeWithText("导入刊源").performClick()
        waitFor("Old Plains Monthly")
        compose.onNodeWithText("Old Plains Monthly").performClick()
        tokenField.performTextInput("plains-2019")
        compose.onNodeWithText("立即导入").performClick()
        // The Old Plains Monthly token gives the expired-source message; the back button returns
        // to the source list to try the next source.
        waitForToast("该刊源已失效")
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("Savanna Weekly").performClick()
        tokenField.performTextInput("guess")
        compose.onNodeWithText("立即导入").performClick()
        waitForToast("访问令牌错误")
        // Clears the wrong token first, or the new token would be appended to it.
        tokenField.performTextClearance()
        tokenField.performTextInput("savanna-2026")
        compose.onNodeWithText("立即导入").performClick()
        waitFor("点击下载")
        compose.onNodeWithText("Savanna Weekly").performClick()
        waitFor("已下载")
        // A nonzero file length shows that the download wrote content, not just an empty file.
        assertTrue(File(compose.activity.filesDir, "savanna_weekly_2026_12.sava").length() > 0)
        compose.onNodeWithText("Savanna Weekly").performClick()
        // Without a subscription, clicking the downloaded issue shows this toast instead of
        // opening it.
        waitForToast("阅读sava文件需要订阅")
    }

    // 订阅用户（仅由测试代码设为 VIP）打开已下载的一期：SavaReader 解出第 1 页的 PDF，阅读页显示该页
    @Test
    fun subscriberReadsDownloadedIssuePage() {
        // Seeds filesDir before the shelf screen is opened: an imported manifest entry and the
        // issue file itself, so no import or download is needed.
        val files = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().filesDir
        File(files, "periodical_manifests").mkdirs()
        File(files, "periodical_manifests/imported_manifest_1.json").writeText("""[{"publication_name":"Savanna Weekly",
            "publication_type":"weekly","publication_date":"2026-12-01","sava_url":"https://cdn.example/p/test_issue.sava"}]""")
        File(files, "test_issue.sava").writeBytes(SavaFileMaker.demoIssue())
        signInAndOpenShelf()
        // Gets the activity-scoped AuthViewModel instance that ViewModelProvider hands out for
        // this activity, then sets isVip on its profile.
        val auth = ViewModelProvider(compose.activity)[AuthViewModel::class.java]
        auth._profile.value = auth._profile.value!!.copy(isVip = true)
        waitFor("已下载")
        compose.onNodeWithText("Savanna Weekly").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Page 1")).fetchSemanticsNodes().isNotEmpty() }
        // The page PDF in the cache must match, byte for byte, the PDF that SavaFileMaker made for
        // page 1.
        assertArrayEquals(SavaFileMaker.pdf("Savanna Weekly - Page 1"), File(compose.activity.cacheDir, "page_1.pdf").readBytes())
    }
}
