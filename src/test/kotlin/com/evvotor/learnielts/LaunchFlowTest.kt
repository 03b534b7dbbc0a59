package com.evvotor.learnielts

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        StubBackend.start()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun consentRegisterSignInAndTokenSurvivesRestart() {
        val user = "user${System.nanoTime()}"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Learn IELTS 隐私政策").assertExists()
            compose.onNodeWithText("同意并开始").performClick()
            assertTrue(prefs.getBoolean("privacy_policy_agreed", false))

            // 空字段在任何请求之前被拒绝
            compose.onNodeWithText("登录").performClick()
            waitForText("用户名和密码不能为空")

            type("用户名", user)
            type("密码", "secret1")
            compose.onNodeWithText("注册新账号").performClick()
            waitForText("注册成功，请登录")
            compose.onNodeWithText("注册新账号").performClick()
            waitForText("用户名已存在")
            compose.onNodeWithText("登录").performClick()
            waitForText("已登录：$user")
        }
        // 重启后：不再弹出隐私政策，token 仍在
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("已登录：$user")
            compose.onNodeWithText("Learn IELTS 隐私政策").assertDoesNotExist()
        }
    }

    @Test
    fun wrongPasswordIsRefused() {
        prefs.edit().putBoolean("privacy_policy_agreed", true).apply()
        ActivityScenario.launch(MainActivity::class.java).use {
            type("用户名", "nobody${System.nanoTime()}")
            type("密码", "wrong")
            compose.onNodeWithText("登录").performClick()
            waitForText("用户名或密码错误")
            assertEquals(null, prefs.getString("auth_token", null))
        }
    }

    @Test
    fun rejectingThePolicyClosesTheApp() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("不同意").performClick()
            compose.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
            assertTrue(!prefs.getBoolean("privacy_policy_agreed", false))
        }
    }
}
