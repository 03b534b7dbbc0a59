/*
 * Drives the community feed end to end against the stub backend. Each test registers a user
 * through the helpers, signs in through the UI and opens 社区 from the drawer. It then checks both
 * what the screen shows and, through call, the JSON the server returns. post seeds posts directly
 * with a hand-built multipart body, so the feed already has content before the UI opens. The tall
 * Robolectric screen lets the drawer entries and the post form fit without extra scrolling.
 */
package com.evvotor.learnielts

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

// 社区
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class CommunityTest {
    /**
     * Evaluated when the test object is built, so the backend is up before either rule starts the
     * activity.
     */
    private val base = StubBackend.start()

    /**
     * Order 0 makes this rule wrap the compose rule, so its setup runs before MainActivity is
     * launched.
     */
    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to 10 s until some node's text contains text as a substring;
     * waitUntil throws on timeout, which fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 替身上注册（可设昵称、建小组并设为当前内容小组），再从界面登录；返回 token 与小组 id
    private fun signIn(nickname: String?): Pair<String, Int> {
        // The nickname is set on the server before the UI signs in, so the app sees it on first
        // load; with null no nickname is set, which noNicknameAsksToSetOneFirst relies on.
        val (user, token) = registerUser("com")
        nickname?.let { call("PUT", "users/me/nickname", """{"nickname":"$it"}""", token) }
        val group = activateNewGroup(token, "晨读")
        // The second argument is the nickname, or the user name when there is none.
        compose.signInAndOpenDrawer(user, nickname ?: user)
        return token to group
    }

    private fun openCommunity() {
        compose.onNodeWithText("社区").performScrollTo().performClick()
    }

    /**
     * Each field becomes one part that opens with "--" plus the boundary (here "------b"), a
     * Content-Disposition line, a blank line and the value; a final "------b--" line closes the
     * body. The content is the title plus " 的正文", which unlikeAndTagFilter later waits for.
     */
    private fun post(token: String, group: Int, title: String, tags: String) {
        val b = "----b"
        val body = listOf("title" to title, "content" to "$title 的正文", "tags" to tags, "group_id" to "$group")
            .joinToString("") { (k, v) -> "--$b\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n" } + "--$b--\r\n"
        call("POST", "community/posts", body, token, "multipart/form-data; boundary=$b")
    }

    @Test
    fun createPostSeeItInTheFeedLikeAndComment() {
        val (token, _) = signIn("小明")
        openCommunity()
        compose.onNodeWithContentDescription("发帖").performClick()
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextInput("雅思阅读心得")
        compose.onNode(hasSetTextAction() and hasText("正文")).performTextInput("每天精读一篇")
        compose.onNode(hasSetTextAction() and hasText("标签")).performTextInput("阅读")
        compose.onNodeWithText("发布").performClick()
        // Tags render with a # prefix on the feed card, so this proves the post reached the feed;
        // the missing 发布 button then shows the form closed.
        waitForText("#阅读") // 帖子卡片上的标签
        compose.onNodeWithText("发布").assertDoesNotExist()

        compose.onNodeWithText("雅思阅读心得").performClick()
        waitForText("每天精读一篇")
        compose.onNodeWithContentDescription("点赞").performClick()
        // The like is confirmed on the server by matching the exact key, spacing and value in the
        // feed JSON, not by the UI.
        compose.waitUntil(10_000) { call("GET", "community/posts", null, token).contains("\"is_liked_by_user\": true") }
        compose.onNode(hasSetTextAction() and hasText("写评论")).performTextInput("说得好")
        compose.onNodeWithText("发送").performClick()
        waitForText("全部回复 1")
        compose.onNodeWithText("说得好").assertExists()
        compose.onNodeWithText("1").assertExists() // 点赞数
    }

    @Test
    fun noNicknameAsksToSetOneFirst() {
        signIn(null)
        openCommunity()
        waitForText("需要设置昵称")
        compose.onNodeWithText("去设置").performClick()
        waitForText("新同学") // 个人中心：尚未设置昵称
    }

    @Test
    fun unlikeAndTagFilter() {
        val (token, group) = signIn("小红")
        post(token, group, "听力技巧", "听力")
        post(token, group, "写作模板", "写作")
        // Pulls the id of the 听力技巧 post out of the feed JSON. The pattern expects id, user_id and
        // a nested author object right before title, in that order and spacing, and !! fails the
        // test if nothing matches.
        val liked = Regex("\"id\": (\\d+), \"user_id\": \\d+, \"author\": [^}]+}, \"title\": \"听力技巧\"")
            .find(call("GET", "community/posts", null, token))!!.groupValues[1]
        // The post is liked through the API before the UI opens, so the later tap on 点赞 has to
        // unlike it.
        call("POST", "community/posts/$liked/like", null, token)
        openCommunity()
        waitForText("写作模板")
        // Tapping the tag filters the feed; the wait after 听力技巧 appears also requires 写作模板 to be
        // gone, so the filter really excludes other tags.
        compose.onNodeWithText("#听力").performClick()
        waitForText("听力技巧")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("写作模板")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("听力技巧").performClick()
        waitForText("听力技巧 的正文")
        compose.onNodeWithContentDescription("点赞").performClick()
        // like_count reaching 0 shows the unlike reached the server; the flag is then checked once
        // on the same post.
        compose.waitUntil(10_000) { call("GET", "community/posts/$liked", null, token).contains("\"like_count\": 0") }
        assertTrue(call("GET", "community/posts/$liked", null, token).contains("\"is_liked_by_user\": false"))
    }
}
