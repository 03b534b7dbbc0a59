package com.evvotor.learnielts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.viewmodel.asContentPrefixFlow
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 直接调用替身后端（如同 J3 建计划时 App 的请求）
    private fun call(method: String, path: String, body: String, token: String? = null, type: String = "application/json"): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.doOutput = true
        c.setRequestProperty("Content-Type", type)
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun homeShowsTopNewsAndTodaysPlanAfterSignIn() {
        val user = "home${System.nanoTime()}"
        compose.onNodeWithText("同意并开始").performClick()
        compose.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(user)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret1")
        compose.onNodeWithText("注册新账号").performClick()
        waitForText("注册成功，请登录")

        // 该用户的计划与今日新词存在服务器上
        val token = Regex("\"access_token\": \"([^\"]+)\"")
            .find(call("POST", "login", "username=$user&password=secret1", type = "application/x-www-form-urlencoded"))!!.groupValues[1]
        val plan = call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"Band7.db","daily_count":2}""", token)
        val planId = Regex("\"id\": (\\d+)").find(plan)!!.groupValues[1]
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now()}","words":["apple","brave"]}""", token)

        compose.onNodeWithText("登录").performClick()
        waitForText("Rivers return to the city")
        waitForText("雅思核心")
        waitForText("学习 2 词")
        compose.onNodeWithText("复习 0 词").assertExists()
        compose.onNodeWithText("0 / 0 · 还需 0 天").assertExists()
    }

    @Test
    fun contentPrefixFollowsTheActiveGroupType() = runBlocking {
        fun prefix(id: Int?, type: String?) =
            runBlocking { flowOf(UserProfile(1, "a", null, id, type, null)).asContentPrefixFlow().first() }
        assertEquals("groups/12/", prefix(12, "STANDARD"))
        assertEquals("", prefix(12, "SPECIAL"))
        assertEquals(null, prefix(null, "STANDARD"))
        assertEquals(null, prefix(12, "OTHER"))
    }
}
