/*
 * Covers the profile screens for reading history, favourites and notes. Each test seeds server
 * data through call, signs in, opens an entry from the drawer, and waits for an article's body
 * text, which proves the article was fetched and opened. The favourites test also reads the local
 * article table, so it can wait until the sync's last write shows in the list before tapping. The
 * final test covers an article that cannot be fetched, expecting the in-screen error and a 404
 * toast.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.data.room.SavaUserDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// 我的收藏 / 阅读足迹 / 我的笔记（个人中心的菜单不滚动，屏幕要够高）
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class FavoritesTest {
    /**
     * Runs before the rules, so the backend is available when the activity launches.
     */
    init { StubBackend.start() }

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 在替身后端注册并登录，建小组设为当前内容小组；返回 (用户名, token)
    private fun newUser(): Pair<String, String> {
        val (name, token) = registerUser("fav")
        activateNewGroup(token, "阅读小组")
        return name to token
    }

    /**
     * Dispatches a back press on the activity, then waits for Compose to settle so the next lookup
     * sees the new screen.
     */
    private fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    // 登录后从抽屉进个人中心的一项（signInAndOpenDrawer 已打开抽屉）
    private fun openProfileEntry(entry: String) {
        compose.onNodeWithText("个人中心").performScrollTo().performClick()
        compose.onNodeWithText(entry).performClick()
    }

    // 阅读足迹：服务器的阅读记录（learning/history/sava-sync）进本地库，点开时按 lookup-urls 下载正文
    @Test
    fun footprintSyncsServerReadingAndDownloadsTheArticle() {
        val (name, token) = newUser()
        // Records a reading of article 501 on the server before sign-in, so the footprint list has
        // to come from the server.
        call("POST", "user/stats/reading-record", """{"resource_id":"501","resource_type":"article","word_count":8,"title":"A walk by the river"}""", token)
        compose.signInAndOpenDrawer(name)
        openProfileEntry("阅读足迹")
        waitForText("A walk by the river")
        compose.onNodeWithText("A walk by the river").performClick()
        waitForText("Every morning we walk along the quiet river.")
    }

    // 我的收藏：文章里收藏的（本地库已有正文）与服务器上的收藏（同步来的桩数据）同在“其他收藏”，点开读正文
    @Test
    fun articleAndServerFavouritesAreGroupedAndOpen() {
        val (name, token) = newUser()
        // Favourites 201 on the server only; the UI then favourites 501, which makes the two items
        // counted later as 共 2 篇收藏.
        call("POST", "articles/201/favorite", null, token)
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("文章阅读").performScrollTo().performClick()
        waitForText("90 天阅读")
        compose.onNodeWithText("90 天阅读").performScrollTo().performClick()
        waitForText("A walk by the river")
        compose.onNodeWithText("A walk by the river").performClick()
        waitForText("Every morning we walk along the quiet river.")
        compose.onNodeWithContentDescription("收藏").performClick()
        // The server confirms favourite 501 first; the icon wait after it covers the app side.
        compose.waitUntil(10_000) { call("GET", "favorites", null, token).contains("\"id\": 501") }
        // 服务器先记下收藏，App 收到回应后才记进本地库、换图标
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("取消收藏")).fetchSemanticsNodes().isNotEmpty() }
        val articles = SavaUserDatabase.getInstance(compose.activity).articleDao()
        // Saved so the wait below can tell when the favourites sync has rewritten 501's
        // favoritedAt.
        val firstFavouritedAt = runBlocking { articles.getArticleById("501").favoritedAt }
        // Two back presses leave the article and the article list; the hint text confirms the home
        // screen is showing.
        back()
        back()
        waitForText("左滑打开抽屉菜单")
        compose.onNodeWithContentDescription("打开菜单").performClick()
        openProfileEntry("我的收藏")
        // 进入时同步收藏：先插入服务器收藏 201 的桩数据，最后给 501 新的收藏时间，列表随之重排；
        // 等这最后一次写入显示在列表里再点，否则行在按下与抬起之间换位，点击落空
        compose.waitUntil(15_000) {
            val favourites = runBlocking { articles.getAllFavoriteArticles().first() }
            val rowTops = favourites.map { article ->
                compose.onAllNodes(hasText(article.title)).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top
            }
            favourites.first { it.id == "501" }.favoritedAt != firstFavouritedAt &&
                rowTops.none { it == null } && rowTops == rowTops.sortedBy { it }
        }
        compose.onNodeWithText("共 2 篇收藏").assertExists()
        compose.onNodeWithText("其他收藏").assertExists()
        compose.onNodeWithText("Ordering coffee").assertExists()
        compose.onNodeWithText("A walk by the river").performClick()
        waitForText("Every morning we walk along the quiet river.")
    }

    // 我的笔记：服务器上的笔记（notes/mine）列出文章标题与笔记，点开读该文章
    @Test
    fun noteIsListedAndOpensItsArticle() {
        val (name, token) = newUser()
        call("POST", "articles/501/notes", """{"article_id":501,"note_content":"river = 河"}""", token)
        compose.signInAndOpenDrawer(name)
        openProfileEntry("我的笔记")
        waitForText("river = 河")
        compose.onNodeWithText("A walk by the river").performClick()
        waitForText("Every morning we walk along the quiet river.")
    }

    // 笔记所在的文章 OSS 与 CDN 都没有（已下架）：打开后加载结束，显示加载失败
    @Test
    fun noteOfAnArticleNoHostServesShowsTheLoadError() {
        val (name, token) = newUser()
        call("POST", "articles/999/notes", """{"article_id":999,"note_content":"已下架"}""", token)
        compose.signInAndOpenDrawer(name)
        openProfileEntry("我的笔记")
        waitForText("已下架")
        // The note on 999 has no title, so its row shows 无标题; opening it must end in the
        // load-error text and a toast carrying status 404.
        compose.onNodeWithText("无标题").performClick()
        waitForText("文章加载失败。")
        assertEquals("加载文章内容失败: 404", ShadowToast.getTextOfLatestToast())
    }
}
