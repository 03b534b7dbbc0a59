/*
 * Tests the profile area: showing and editing the nickname, logout, account deletion, the word
 * books, and the membership sheet with a pending payment order. signIn registers through the UI
 * and logs in once more over HTTP to get a token of its own. It lets the test prepare server data
 * with that token, and only then completes the UI login. Assertions then read the stub server
 * through call, or the app_prefs shared preferences.
 */
package com.evvotor.learnielts

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.viewmodel.KEY_PENDING_ORDER
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// 个人中心 / 词本 / 会员
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class ProfileTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val prefs get() = compose.activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Exact match, unlike the substring match in waitForText; waits until no node has the text.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Reads errorStream for status 400 and above, so error bodies such as a failed login come back
     * as text instead of throwing.
     */
    private fun call(method: String, path: String, body: String?, token: String? = null, type: String = "application/json"): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", type)
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { b -> c.doOutput = true; c.outputStream.use { it.write(b.toByteArray()) } }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    // 注册并登录；返回同一用户的另一个令牌，供测试直接准备服务器数据
    private fun signIn(user: String = "prof${System.nanoTime()}", prepare: (String) -> Unit = {}): String {
        compose.onNodeWithText("同意并开始").performClick()
        compose.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(user)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret1")
        compose.onNodeWithText("注册新账号").performClick()
        waitForText("注册成功，请登录")
        // The HTTP login comes before the UI login, so prepare can put data on the server that the
        // app sees on its first load.
        val token = Regex("\"access_token\": \"([^\"]+)\"")
            .find(call("POST", "login", "username=$user&password=secret1", type = "application/x-www-form-urlencoded"))!!.groupValues[1]
        prepare(token)
        compose.onNodeWithText("登录").performClick()
        compose.passLaunchStages()
        waitForText("左滑打开抽屉菜单")
        return token
    }

    private fun openProfile() {
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("个人中心").performScrollTo().performClick()
        // The first test opens the profile without this helper, because it has set a nickname and
        // waits for that instead.
        waitForText("新同学")
    }

    @Test
    fun profileShowsServerNicknameAndLogsOut() {
        // Sets the nickname on the server before the app loads the profile.
        signIn { call("PUT", "users/me/nickname", """{"nickname":"小明"}""", it) }
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("个人中心").performScrollTo().performClick()
        waitForText("小明")
        compose.onNodeWithText("退出登录").performClick()
        waitForText("注册新账号")
        // Logout must remove the stored auth_token from app_prefs.
        assertNull(prefs.getString("auth_token", null))
    }

    // 宽度超过 320dp 时，Robolectric 下带输入框的对话框永远不空闲（robolectric#8460），故此处用 320dp
    @Test
    @Config(qualifiers = "w320dp-h1400dp")
    fun nicknameDialogSavesTheNickname() {
        val token = signIn()
        openProfile()
        compose.onNodeWithContentDescription("编辑昵称").performClick()
        compose.onNodeWithText("设定昵称").assertExists()
        // The confirm button stays disabled while the field is empty.
        compose.onNodeWithText("确认").assertIsNotEnabled() // 空昵称不能提交
        compose.onNode(hasSetTextAction() and hasText("昵称")).performTextInput("小红")
        compose.onNodeWithText("确认").performClick()
        waitForText("小红")
        // Reads the profile with the test's own token to show that the nickname reached the
        // server.
        assert(call("GET", "profile", null, token).contains("小红"))
    }

    @Test
    fun deleteAccountRemovesTheUserOnTheServer() {
        val user = "gone${System.nanoTime()}"
        signIn(user)
        openProfile()
        compose.onNodeWithText("注销账号").performClick()
        compose.onNodeWithText("确认").performClick()
        waitForText("注册新账号")
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast())
        // After deletion, the same credentials are rejected; call returns the error body rather
        // than throwing.
        assert(call("POST", "login", "username=$user&password=secret1", type = "application/x-www-form-urlencoded").contains("用户名或密码错误"))
    }

    @Test
    fun wordBooksListServerWordsAndSwipeRemovesFromCollection() {
        val token = signIn()
        // Seeds one familiar word and one collection entry on the server, so the error-prone book
        // stays empty.
        call("POST", "learning/familiar-words", """{"word":"bank"}""", token)
        call("POST", "wordcollection", """{"word":"harbor","definition":"港口"}""", token)
        openProfile()

        compose.onNodeWithText("熟词僻义").performClick()
        waitForText("bank")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("易错词本").performClick()
        waitForText("这个单词本是空的")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("永久词本").performClick()
        waitForText("该功能正在进行合规改造")
        compose.onNodeWithText("永久词本").assertExists()
        // 系统返回键从永久词本只退一层，回到个人中心
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("新同学")
    }

    @Test
    fun wordCollectionSwipeDeletesOnTheServer() {
        val token = signIn()
        call("POST", "wordcollection", """{"word":"harbor","definition":"港口"}""", token)
        openProfile()
        compose.onNodeWithText("整本词本").performClick()
        waitForText("港口")
        // Swiping the row left deletes it, and waitGone then expects no node with exactly this
        // word.
        compose.onNodeWithText("harbor").performTouchInput { swipeLeft() }
        waitGone("harbor")
        // An exact string comparison, so it relies on the stub's JSON formatting.
        assertEquals("""{"items": []}""", call("GET", "wordcollection", null, token))
    }

    @Test
    fun membershipSheetShowsAndAnUnpaidOrderLeavesTheUserNonVip() {
        val token = signIn()
        // Creates an order on the stub and stores its number as the pending order that the profile
        // checks on entry.
        val order = Regex("\"order_no\": \"([^\"]+)\"")
            .find(call("POST", "pay/wechat/create_order", """{"product_type":"vip_year"}""", token))!!.groupValues[1]
        // commit writes synchronously, so the value is stored before openProfile reads it.
        prefs.edit().putString(KEY_PENDING_ORDER, order).commit()
        openProfile() // 进入时查询订单：替身答复未支付
        compose.onNodeWithText("会员中心").performClick()
        waitForText("可创建多个学习计划")
        compose.waitForIdle()
        // The unpaid order stays pending, and the profile on the server still lacks is_vip true.
        assertEquals(order, prefs.getString(KEY_PENDING_ORDER, null))
        assertFalse(call("GET", "profile", null, token).contains("\"is_vip\": true"))
        // Redeeming the code VIP-2025 is refused as well.
        assert(call("POST", "api/redeem", """{"code":"VIP-2025"}""", token).contains("兑换码无效"))
    }

    @Test
    fun unknownPendingOrderIsDropped() {
        signIn()
        prefs.edit().putString(KEY_PENDING_ORDER, "no-such-order").commit()
        openProfile()
        // An order the server does not know is removed from prefs once the profile's check
        // returns.
        compose.waitUntil(10_000) { prefs.getString(KEY_PENDING_ORDER, null) == null }
    }
}
