/*
 * Drives MainActivity through the reading screens against the stub backend and checks both the UI
 * and, where the app writes data, the server. Each test registers a fresh user and may give it an
 * active content group, then signs in. It walks from the drawer into 文章阅读, then to a list entry
 * and an article, waiting for known text at each step. Favourites and notes are checked by polling
 * the backend with the user's token, not only by reading the screen.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class ReadingTest {
    /**
     * Runs in the constructor, so the stub backend is started before JUnit applies either rule and
     * before the activity launches.
     */
    init { StubBackend.start() }

    /**
     * Order 0 makes this the outer rule, so it is in place before the order-1 rule launches
     * MainActivity and is removed after it.
     */
    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to 10 s for any node containing the text as a substring; on
     * timeout waitUntil throws and the test fails.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 在替身后端注册并登录；withGroup 时像 App 一样建小组并设为当前内容小组；返回 (用户名, token)
    private fun newUser(withGroup: Boolean): Pair<String, String> {
        val (name, token) = registerUser("rd")
        if (withGroup) activateNewGroup(token, "阅读小组")
        return name to token
    }

    /**
     * Calls signInAndOpenDrawer, enters 文章阅读, then waits for and clicks the given entry, scrolling
     * first because either may be off screen.
     */
    private fun signInAndOpen(name: String, entry: String) {
        compose.signInAndOpenDrawer(name)
        compose.onNodeWithText("文章阅读").performScrollTo().performClick()
        waitForText(entry)
        compose.onNodeWithText(entry).performScrollTo().performClick()
    }

    // 小组清单 -> 文章（OSS，STS 签名）-> 收藏与笔记存到服务器
    @Test
    fun groupArticleOpensFromOssAndKeepsFavouriteAndNote() {
        val (name, token) = newUser(withGroup = true)
        signInAndOpen(name, "90 天阅读")
        waitForText("A walk by the river")
        compose.onNodeWithText("A walk by the river").performClick()
        waitForText("Every morning we walk along the quiet river.")
        compose.onNodeWithContentDescription("收藏").performClick()
        // Polls the server, not the screen: the favourites list must contain article id 501,
        // matched literally, so the check depends on the response writing a space after the colon.
        compose.waitUntil(10_000) { call("GET", "favorites", null, token).contains("\"id\": 501") }
        // 服务器先记下收藏，App 随后才收到回应并换图标
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("取消收藏")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("笔记").performClick()
        // Finds the editable field by its placeholder text, since typing needs the node that has a
        // set-text action.
        compose.onNode(hasSetTextAction() and hasText("在这里输入您的学习笔记...")).performTextInput("river = 河")
        compose.onNodeWithText("保存").performClick()
        // The note counts as saved only once the server's notes endpoint for article 501 returns
        // the typed text.
        compose.waitUntil(10_000) { call("GET", "articles/501/notes", null, token).contains("river = 河") }
    }

    // 首页“今日更新”：新闻一行打开正文（OSS；首页不滚动，屏幕要够高）
    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun homeUpdateRowOpensItsArticle() {
        val (name, _) = newUser(withGroup = true)
        compose.signIn(name)
        waitForText("New bridge opens")
        compose.onNodeWithText("New bridge opens").performClick()
        waitForText("A new bridge for walkers opened across the river today.")
    }

    // 杂志：期刊 -> 该期文章（magazines/{期刊}/{期号}）-> 正文（CDN）
    @Test
    fun magazineIssueListsItsArticlesWhichOpen() {
        val (name, _) = newUser(withGroup = false)
        signInAndOpen(name, "杂志")
        waitForText("Economist 2024-05")
        compose.onNodeWithText("Economist 2024-05").performClick()
        waitForText("The quiet rise of heat pumps")
        compose.onNodeWithText("The quiet rise of heat pumps").performClick()
        waitForText("Heat pumps are warming more homes every year.")
    }

    // 没有当前内容小组：分类清单为空，一小时英语仍可读（CDN 详情）
    @Test
    fun withoutGroupCategoriesAreEmptyButOneHourEnglishReads() {
        val (name, _) = newUser(withGroup = false)
        signInAndOpen(name, "90 天阅读")
        waitForText("暂无文章")
        // Without a group the category screen has no 打开菜单 button, so the test leaves it with a
        // back press dispatched on the activity.
        compose.onNodeWithContentDescription("打开菜单").assertDoesNotExist()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("左滑打开抽屉菜单")
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("文章阅读").performScrollTo().performClick()
        compose.onNodeWithText("一小时英语").performScrollTo().performClick()
        waitForText("Ordering coffee")
        compose.onNodeWithText("Ordering coffee").performClick()
        waitForText("A small latte, please.")
        // The lesson shows its English line, but its Chinese translation must not appear on
        // screen.
        assertTrue(compose.onAllNodes(hasText("请来一杯小杯拿铁", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
