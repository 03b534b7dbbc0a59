/*
 * Covers learning plans end to end. The UI creates a plan, and both the home screen and the stub
 * server reflect it. The word calendar lists the same words the server assigned, and deletion
 * clears both sides. The other tests call FileHelper directly: server lists overwrite local plans,
 * today's word list is generated once and stored by date, and related word forms map to their
 * dictionary entry. The private call helper talks to the stub backend over HttpURLConnection with
 * a bearer token, so assertions read server state apart from the app.
 */
package com.evvotor.learnielts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.data.model.PlanResponse
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.utils.RelatedWordsManager
import com.evvotor.learnielts.viewmodel.AuthViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class LearningPlanTest {
    /**
     * StubBackend.start() yields the base URL that call() puts in front of each path.
     */
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * With present = false this waits until the text is gone instead; the 10-second limit applies
     * either way.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Sends one request with the given method, content type and bearer header; an empty token
     * still sends the header. A body, when given, is written as the string's UTF-8 bytes. Only
     * inputStream is read, so an error status makes HttpURLConnection throw rather than return the
     * error body.
     */
    private fun call(method: String, path: String, token: String, body: String? = null, type: String = "application/json"): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", type)
        c.setRequestProperty("Authorization", "Bearer $token")
        body?.let { b -> c.doOutput = true; c.outputStream.use { it.write(b.toByteArray()) } }
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Picks the editable node that carries the label text, so typing goes into the input rather
     * than into a plain text node with the same words.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun createPlanSeeItOnHomeOpenItsCalendarAndDeleteIt() {
        // The nanoTime suffix gives each run a fresh user name.
        val user = "plan${System.nanoTime()}"
        compose.onNodeWithText("同意并开始").performClick()
        field("用户名").performTextInput(user)
        field("密码").performTextInput("secret1")
        compose.onNodeWithText("注册新账号").performClick()
        waitForText("注册成功，请登录")
        compose.onNodeWithText("登录").performClick()
        compose.passLaunchStages()
        waitForText("左滑打开抽屉菜单")
        // Logs in a second time over HTTP to get a token for checks on the server; the regex
        // expects the stub's JSON with a space after the colon.
        val token = Regex("\"access_token\": \"([^\"]+)\"")
            .find(call("POST", "login", "", "username=$user&password=secret1", "application/x-www-form-urlencoded"))!!.groupValues[1]

        // 抽屉：学习计划 → 创建学习计划 → IELTS → IELTS_Core
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("学习计划").performScrollTo().performClick()
        compose.onNodeWithText("创建学习计划").performScrollTo().performClick()
        compose.onNodeWithText("IELTS").performClick()
        compose.onNodeWithText("IELTS_Core").performClick()
        // 空名称被拒：弹窗仍在，什么也没创建
        field("计划名称").performTextClearance()
        field("每日新词数").performTextInput("3")
        compose.onNodeWithText("Create Plan").performClick()
        compose.onNodeWithText("新建计划：IELTS_Core").assertExists()
        field("计划名称").performTextInput("雅思核心")
        compose.onNodeWithText("Create Plan").performClick()

        // 首页：计划与今日 3 个新词（已上传到服务器）
        waitForText("学习 3 词")
        compose.onNodeWithText("雅思核心").assertExists()
        // Takes the first "id" in the plan list, which is the only plan at this point. It then
        // splits the quoted entries of new_words; for example, ["a", "b", "c"] becomes a, b, c.
        val planId = Regex("\"id\": (\\d+)").find(call("GET", "plans", token))!!.groupValues[1]
        val newWords = Regex("\"new_words\": \\[([^\\]]*)\\]").find(call("GET", "learning/daily-session?plan_id=$planId", token))!!
            .groupValues[1].split(",").map { it.trim().trim('"') }
        assertEquals(3, newWords.size)

        // 同名（不分大小写）的计划被拒
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("创建学习计划").performScrollTo().performClick()
        compose.onNodeWithText("IELTS").performClick()
        compose.onNodeWithText("IELTS_Core").performClick()
        field("计划名称").performTextClearance()
        field("计划名称").performTextInput("雅思核心")
        field("每日新词数").performTextInput("5")
        compose.onNodeWithText("Create Plan").performClick()
        // The duplicate name raises an alert. 确定 closes the alert, 取消 closes the dialog, and the
        // two 返回 taps leave the plan screens.
        compose.onNodeWithText("计划名称已存在").assertExists()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()

        // 单词日历：今天的 3 个词
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("管理学习计划").performClick()
        compose.onNodeWithText("单词日历").performClick()
        compose.onNodeWithText("IELTS_Core · 每日 3 词").performClick()
        // The calendar row label is today's ISO date plus the word count, so it follows
        // LocalDate.now() in the device's time zone.
        waitForText("${LocalDate.now()}（3词）")
        compose.onNodeWithText("${LocalDate.now()}（3词）").performClick()
        compose.onNodeWithText("开始").performClick()
        compose.onNodeWithText("单词列表").assertExists()
        // Every word the server put into today's session must appear in the calendar's word list,
        // which ties local storage to the server's choice.
        newWords.forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("返回").performClick()

        // 删除：本地与服务器上都不再有该计划
        compose.onNodeWithContentDescription("打开菜单").performClick()
        // 单词日历的上一级是管理学习计划
        compose.onNodeWithText("返回上一级").performClick()
        compose.onNodeWithText("删除学习计划").performClick()
        compose.onNodeWithText("IELTS_Core · 每日 3 词").performClick()
        compose.onNodeWithText("删除").performClick()
        waitForText("暂无学习计划")
        // Robolectric's ShadowToast records the latest toast, so its text can be read without it
        // being on screen.
        assertEquals("计划已删除", ShadowToast.getTextOfLatestToast())
        // trim drops the whitespace around the stub's empty JSON array.
        assertEquals("[]", call("GET", "plans", token).trim())
        assertTrue(FileHelper.loadAllPlans(compose.activity).isEmpty())
        waitForText("左滑打开抽屉菜单，创建学习计划")
    }

    @Test
    fun localPlansFollowTheServerAndEachDayGetsUnusedWords() = runBlocking {
        val context = compose.activity
        // 服务器列表覆盖本地计划，并把词表放入数据库目录
        FileHelper.addPlanToCurrentList(context, PlanInfo(9, "旧计划", "CET4", "CET4_Basic.db", 2))
        FileHelper.overwriteLocalPlansFromServer(context, listOf(PlanResponse(7, "四级", "CET4", "CET4_Basic.db", 4)))
        val plans = FileHelper.loadAllPlans(context)
        assertEquals(listOf("四级"), plans.map { it.planName })
        assertTrue(context.getDatabasePath("CET4_Basic.db").exists())

        // 没有登录时没有已掌握的词；今日词表只生成一次，已分配给往日的词不再出现
        val avm = AuthViewModel(context.application)
        val first = FileHelper.generateTodayWordListFromPlan(context, plans[0], avm)
        assertEquals(4, first.size)
        // A second call must return the same four words rather than draw new ones, which shows
        // that the day's list is stored and reused.
        assertEquals(first, FileHelper.generateTodayWordListFromPlan(context, plans[0], avm))
        // Stored words are keyed by the date string, and the lookup is by plan name, not by plan
        // id.
        assertEquals(mapOf(LocalDate.now().toString() to first), FileHelper.loadPlanWordsByDate(context, "四级"))

        FileHelper.deletePlan(context, "四级")
        assertTrue(FileHelper.loadAllPlans(context).isEmpty())
        assertTrue(FileHelper.loadPlanWordsByDate(context, "四级").isEmpty())
    }

    @Test
    fun relatedWordsMapToTheirDictionaryEntry() {
        val context = compose.activity
        // learning resolves to learn, while apple and the unknown zzz both come back unchanged.
        assertEquals("learn", RelatedWordsManager.getRealSourceWord("learning", context))
        assertEquals("apple", RelatedWordsManager.getRealSourceWord("apple", context))
        assertEquals("zzz", RelatedWordsManager.getRealSourceWord("zzz", context))
    }
}
