/*
 * Checks the notification bell. A signed-in user opens the list, then opens two notifications: one
 * whose body is fetched from the content host through its oss_path, and one whose body comes from
 * the list itself.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotificationTest {
    init {
        StubBackend.start()
    }

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun bellListsNotificationsAndOpensTheirBodies() {
        compose.signIn(registerUser("note").first)

        compose.onNodeWithContentDescription("通知").performClick()
        waitForText("欢迎使用学习小组")
        // 有 oss_path 的正文从内容主机取得
        compose.onNodeWithText("欢迎使用学习小组").performClick()
        waitForText("组员可查看彼此的计划进度")
        // Back returns to the list so the second notification can be opened.
        compose.onNodeWithContentDescription("返回").performClick()
        // 没有 oss_path 的用列表里的 body
        compose.onNodeWithText("词库更新").performClick()
        waitForText("新建计划即可使用")
    }
}
