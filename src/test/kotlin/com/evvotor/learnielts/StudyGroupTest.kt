/*
 * Checks study groups at two levels against StubBackend. The first test goes through the drawer to
 * create a group and reads its invite code from the screen. A second user then joins over HTTP and
 * is given a two-word plan, after which the test inspects that member, sets the group active and
 * deletes it. The second test calls GroupRepository directly with tokens for an owner, a member
 * and a stranger to check which operations the server refuses. newUser and createGroup seed
 * accounts and groups with raw calls and pull values out of the JSON responses with regexes.
 */
package com.evvotor.learnielts

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.GroupRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StudyGroupTest {
    /**
     * Starts or reuses the single backend process before the rules launch the activity.
     */
    private val base = StubBackend.start()

    /**
     * Resets the view-model factory before the order-1 activity rule starts.
     */
    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the merged semantics tree for up to 10 s for a node whose text contains the fragment.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // 在替身后端注册并登录，返回 token
    private fun newUser(name: String): String {
        call("POST", "register", """{"username":"$name","password":"secret1"}""")
        return Regex("\"access_token\": \"([^\"]+)\"")
            .find(call("POST", "login", "username=$name&password=secret1", type = "application/x-www-form-urlencoded"))!!.groupValues[1]
    }

    /**
     * Reads the first `"id"` value and the invite code, which must consist of word characters to
     * match `\w+`.
     */
    private fun createGroup(token: String, name: String): Pair<Int, String> {
        val g = call("POST", "groups", """{"name":"$name","group_type":"STANDARD"}""", token)
        return Regex("\"id\": (\\d+)").find(g)!!.groupValues[1].toInt() to Regex("\"invite_code\": \"(\\w+)\"").find(g)!!.groupValues[1]
    }

    @Test
    fun createJoinViewMemberSetActiveAndDeleteFromTheDrawer() {
        // The token is ignored because this test does all of its group work through the UI.
        val (user, _) = registerUser("grp")
        compose.signIn(user)

        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("我的小组").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("小组名称")).performTextInput("晨读小组")
        compose.onNodeWithText("创建小组").performClick()
        waitForText("邀请码: ")
        // Picks the Text entry that holds the prefix and keeps what follows it, e.g. "邀请码: ABC123"
        // gives "ABC123".
        val code = compose.onNode(hasText("邀请码: ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first { "邀请码: " in it.text }.text.substringAfter("邀请码: ")

        // 第二个用户凭邀请码加入，并有一个计划（今日 2 个新词）
        val mate = newUser("mate${System.nanoTime()}")
        call("POST", "groups/join", """{"invite_code":"$code"}""", mate)
        val plan = call("POST", "plans", """{"plan_name":"雅思核心","category":"IELTS","filename":"Band7.db","daily_count":2}""", mate)
        val planId = Regex("\"id\": (\\d+)").find(plan)!!.groupValues[1]
        call("POST", "plans/$planId/daily_words", """{"word_date":"${LocalDate.now()}","words":["apple","brave"]}""", mate)
        // The member row is labelled with the numeric profile id, so the test fetches it here.
        val mateId = Regex("\"id\": (\\d+)").find(call("GET", "profile", null, mate))!!.groupValues[1]

        compose.onNodeWithText("晨读小组").performClick()
        // Shows two members: the creator as owner plus the user who joined with the code.
        waitForText("成员 (2)")
        compose.onNodeWithText("组长").assertExists()
        compose.onNodeWithText("设为当前内容小组").performClick()
        waitForText("已是当前内容小组")
        compose.onNodeWithText("用户$mateId").performClick()
        waitForText("雅思核心")
        // Neither of the mate's two daily words has a status yet, so progress reads zero of two.
        waitForText("0 / 2")
        // Back goes from the member's plans to the group detail, where the delete button is.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("删除小组").performClick()
        waitForText("还没有小组")
    }

    @Test
    fun ownerOnlyDeleteBadCodesAndStrangersAreRefused() = runBlocking {
        val repo = GroupRepository(ApiClient.authService)
        val owner = newUser("own${System.nanoTime()}")
        val member = newUser("mem${System.nanoTime()}")
        val stranger = newUser("str${System.nanoTime()}")
        val (groupId, code) = createGroup(owner, "小组")
        // An unknown code is reported as false, not as an exception.
        assertFalse(repo.joinGroup(member, "NOSUCHCODE"))
        assertTrue(repo.joinGroup(member, code))
        // 组员不能删除小组，组长不能退出
        assertFalse(repo.deleteGroup(member, groupId))
        assertFalse(repo.leaveGroup(owner, groupId))
        // 非组员看不到详情与他人的计划
        assertEquals(null, repo.getGroupDetails(stranger, groupId))
        val ownerId = repo.getGroupDetails(member, groupId)!!.ownerId
        assertTrue(repo.getUserPlanProgress(stranger, ownerId).isEmpty() && repo.getUserPlans(stranger, ownerId).isEmpty())
        // The member has to leave before the owner deletes, and the final list check shows the
        // owner keeps no groups.
        assertTrue(repo.leaveGroup(member, groupId))
        assertTrue(repo.deleteGroup(owner, groupId))
        assertTrue(repo.getMyGroups(owner).isEmpty())
    }
}
