/*
 * Shows one group's details, or a chosen member's plan progress, both read from view model flows.
 * GroupDetailScreen collects the selected group, loading flag and toast message. It shows each
 * toast and then clears it, and swaps to MemberDetailsScreen while a member is picked.
 * MemberDetailsScreen creates a per-member view model and starts its fetch. PlanProgressItem draws
 * one progress bar.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.GroupMember
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.GroupViewModel
import com.evvotor.learnielts.viewmodel.MemberDetailsViewModel
import com.evvotor.learnielts.viewmodel.MemberDetailsViewModelFactory

/**
 * 小组详情：邀请码、成员（点选看其计划进度）、设为当前内容小组；组长可删除，组员可退出。
 * 删除/退出成功后详情被清空，随即返回列表。
 */
@Composable
fun GroupDetailScreen(groupViewModel: GroupViewModel, authViewModel: AuthViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val details by groupViewModel.selectedGroupDetails.collectAsState()
    val isLoading by groupViewModel.isLoading.collectAsState()
    val toastMessage by groupViewModel.toastMessage.collectAsState()
    val profile by authViewModel.profile.collectAsState()
    // Non-null while a member row is selected. The member screen's back sets it to null, which
    // returns here.
    var member by remember { mutableStateOf<GroupMember?>(null) }
    // Set only when delete or leave is pressed, so a null details value during the first load
    // never triggers navigation.
    var acted by remember { mutableStateOf(false) }
    LaunchedEffect(toastMessage) {
        toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // Clearing after showing lets an identical message trigger the effect again later,
            // because the key changes through null.
            groupViewModel.clearToastMessage()
        }
    }
    // Leaves only when all three hold: an action was pressed, loading has ended, and details are
    // gone. If details remain non-null after loading ends, the screen stays.
    LaunchedEffect(acted, isLoading, details) {
        if (acted && !isLoading && details == null) onBack()
    }
    // The early return skips the rest of this screen, including its BackHandler, so only the
    // member screen's back handler is registered.
    member?.let { m ->
        MemberDetailsScreen(authViewModel, m, onBack = { member = null })
        return
    }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(savanaBackground).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MyGroupsBackButton(onBack)()
            Text(details?.name ?: "小组详情", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        val group = details
        // Shows loading text while fetching, and an error line once loading ends without details.
        if (group == null) {
            Text(if (isLoading) "加载中…" else "无法获取小组详情", color = savanaSecondaryText)
            return@Column
        }
        Text(if (group.groupType == "SPECIAL") "特别小组" else "标准小组", color = savanaAccent)
        group.inviteCode?.let { CandyGroupCodeText(it)() }
        // Picks which label and which view model call the outlined button uses, by comparing the
        // owner id with the signed-in profile's id.
        val isOwner = group.ownerId == profile?.id
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            if (profile?.activeContentGroupId == group.id) {
                Text("已是当前内容小组", color = savanaAccent, modifier = Modifier.align(Alignment.CenterVertically))
            } else {
                Button(onClick = { authViewModel.setActiveContentGroup(group.id) }) { Text("设为当前内容小组") }
            }
            // Sets acted before calling the view model, so the navigation effect above can react
            // when loading ends. The button is disabled while loading, which blocks repeat taps.
            OutlinedButton(
                onClick = {
                    acted = true
                    if (isOwner) groupViewModel.deleteGroup(group.id) else groupViewModel.leaveGroup(group.id)
                },
                enabled = !isLoading
            ) { Text(if (isOwner) "删除小组" else "退出小组") }
        }
        Text("成员 (${group.members.size})", style = MaterialTheme.typography.titleMedium)
        LazyColumn(Modifier.fillMaxSize()) {
            // Each row captures its own member by index. Tapping stores that member, which
            // switches to the member screen on the next composition.
            items(group.members.size) { i ->
                val m = group.members[i]
                Row(Modifier.fillMaxWidth().clickable { member = m }.padding(vertical = 10.dp)) {
                    // A member without a nickname falls back to a label built from the user id.
                    Text(m.nickname ?: "用户${m.userId}", Modifier.weight(1f))
                    // Only the exact role string "owner" shows the leader label; any other value
                    // shows the member label.
                    Text(if (m.role == "owner") "组长" else "组员", color = savanaSecondaryText)
                }
            }
        }
    }
}

/**
 * 组员详情：其学习计划进度与熟悉/毕业/遗忘单词数。
 */
@Composable
fun MemberDetailsScreen(authViewModel: AuthViewModel, member: GroupMember, onBack: () -> Unit) {
    val context = LocalContext.current
    // The key ties the view model to the user id, so switching members creates a fresh instance
    // instead of reusing the previous member's data.
    val viewModel: MemberDetailsViewModel = viewModel(
        key = "member-${member.userId}",
        factory = MemberDetailsViewModelFactory(context.applicationContext as Application, authViewModel, member.userId)
    )
    val plans by viewModel.memberPlans.collectAsState()
    // Kept as a State object and handed to the row content, which reads it there.
    val progress = viewModel.planProgress.collectAsState()
    val familiar by viewModel.familiarWords.collectAsState()
    val graduated by viewModel.graduatedWords.collectAsState()
    val lapsed by viewModel.lapsedWords.collectAsState()
    // Runs each time this screen enters composition and whenever the user id changes.
    LaunchedEffect(member.userId) { viewModel.fetchAllMemberData() }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(savanaBackground).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MyGroupsBackButton(onBack)()
            Text(member.nickname ?: "用户${member.userId}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        Text("熟悉 ${familiar.size} · 毕业 ${graduated.size} · 遗忘 ${lapsed.size}", color = savanaSecondaryText)
        // The empty-state text appears above an empty list rather than in place of it.
        if (plans.isEmpty()) Text("暂无学习计划", Modifier.padding(vertical = 12.dp), color = savanaSecondaryText)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(plans.size, contentType = MemberDetailsScreenItemLookup({ "plan" }, plans)) { index ->
                MemberDetailsScreenItemContent(plans, progress)(this, index)
            }
        }
    }
}

// 单个计划的进度条：计划名、百分比进度、已学/总数
@Composable
fun PlanProgressItem(planName: String, percentage: Float, countText: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row {
            Text(planName, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(countText, color = savanaSecondaryText)
        }
        // The lambda form reads the value when drawing. coerceIn clamps it, so 1.3 shows a full
        // bar and -0.2 an empty one.
        LinearProgressIndicator(progress = { percentage.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
    }
}
