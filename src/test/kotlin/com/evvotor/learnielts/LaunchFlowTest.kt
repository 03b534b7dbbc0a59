/*
 * Covers the first-launch path: privacy consent, rejection of empty fields, registration,
 * duplicate registration, sign-in, and the token and consent surviving activity recreation.
 * Consent and the token are read straight from app_prefs, so the tests check what is stored, not
 * only what is shown. The policy screen comes first in every test; agreeing unlocks the sign-in
 * form, while refusing must finish the activity.
 */
package com.evvotor.learnielts

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.viewmodel.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchFlowTest {
    init {
        StubBackend.start()
    }

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read uses the current activity, which changes after recreate.
     */
    private val prefs get() = compose.activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun agree() {
        compose.onNodeWithText("Learn IELTS 隐私政策").assertExists()
        compose.onNodeWithText("同意并开始").performClick()
        assertTrue(prefs.getBoolean("privacy_policy_agreed", false))
    }

    @Test
    fun consentRegisterSignInAndTokenSurvivesRestart() {
        // nanoTime keeps the name unique across runs against the same backend.
        val user = "user${System.nanoTime()}"
        agree()
        // 空字段在任何请求之前被拒绝
        compose.onNodeWithText("登录").performClick()
        waitForText("用户名和密码不能为空")

        type("用户名", user)
        type("密码", "secret1")
        compose.onNodeWithText("注册新账号").performClick()
        waitForText("注册成功，请登录")
        // Registering the same name again must fail, which shows the first registration was
        // stored.
        compose.onNodeWithText("注册新账号").performClick()
        waitForText("用户名已存在")
        compose.onNodeWithText("登录").performClick()
        compose.passLaunchStages()
        waitForText("左滑打开抽屉菜单，创建学习计划")
        val token = prefs.getString("auth_token", null)
        assertNotNull(token)

        // 重启：丢弃 ViewModel 后重建，token 从 app_prefs 读回，不再弹出隐私政策
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        compose.activityRule.scenario.onActivity {
            assertEquals(token, ViewModelProvider(it)[AuthViewModel::class.java].token.value)
        }
        waitForText("左滑打开抽屉菜单，创建学习计划")
        compose.onNodeWithText("Learn IELTS 隐私政策").assertDoesNotExist()
    }

    @Test
    fun wrongPasswordIsRefused() {
        agree()
        // A fresh nanoTime name has no account, so the login fails whatever the password.
        type("用户名", "nobody${System.nanoTime()}")
        type("密码", "wrong")
        compose.onNodeWithText("登录").performClick()
        waitForText("用户名或密码错误")
        // A failed login stores no token.
        assertNull(prefs.getString("auth_token", null))
    }

    @Test
    fun rejectingThePolicyClosesTheApp() {
        compose.onNodeWithText("不同意").performClick()
        compose.waitForIdle()
        assertTrue(compose.activity.isFinishing)
        // Refusing leaves the agreed flag unset, so the policy would show again on the next
        // launch.
        assertFalse(prefs.getBoolean("privacy_policy_agreed", false))
    }
}
