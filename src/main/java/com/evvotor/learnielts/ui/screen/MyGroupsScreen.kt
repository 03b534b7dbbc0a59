/*
 * Manages groups. Local fields hold the new group's name and type and an invite code, and the
 * buttons pass them trimmed to GroupViewModel.createGroup or joinGroup. The group list, loading
 * flag and toast text come from GroupViewModel flows. Each toast is shown once and then cleared
 * through clearToastMessage. CandyGroupCard draws one group card, with an owner label when ownerId
 * equals the given user id.
 */
package com.evvotor.learnielts.ui.screen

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.Group
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.GroupViewModel

/**
 * 我的小组：创建小组（STANDARD / SPECIAL）、凭邀请码加入、小组列表；点选小组进入详情。
 */
@Composable
fun MyGroupsScreen(
    groupViewModel: GroupViewModel,
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onGroupSelected: (Group) -> Unit
) {
    val context = LocalContext.current
    val groups by groupViewModel.myGroups.collectAsState()
    val isLoading by groupViewModel.isLoading.collectAsState()
    val toastMessage by groupViewModel.toastMessage.collectAsState()
    // Kept as a State object rather than unwrapped, because GroupItemContent receives the State
    // itself.
    val userProfile = authViewModel.profile.collectAsState()
    var groupName by remember { mutableStateOf("") }
    // Holds one of the two chip values, "STANDARD" or "SPECIAL", and starts as STANDARD.
    var groupType by remember { mutableStateOf("STANDARD") }
    var inviteCode by remember { mutableStateOf("") }
    // Reruns whenever the message changes. It shows a short Toast for non-null text and then calls
    // clearToastMessage.
    LaunchedEffect(toastMessage) {
        toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            groupViewModel.clearToastMessage()
        }
    }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(savanaBackground).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // MyGroupsBackButton returns a callable that is invoked immediately to draw the
            // button.
            MyGroupsBackButton(onBack)()
            Text("我的小组", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(groupName, { groupName = it }, Modifier.fillMaxWidth(), label = { Text("小组名称") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterChip(groupType == "STANDARD", { groupType = "STANDARD" }, label = { Text("标准小组") })
            FilterChip(groupType == "SPECIAL", { groupType = "SPECIAL" }, label = { Text("特别小组") })
            // The field is cleared right after the call, without waiting for the result. The
            // button stays disabled while the name is blank or a request is loading.
            Button(
                onClick = { groupViewModel.createGroup(groupName.trim(), groupType); groupName = "" },
                enabled = groupName.isNotBlank() && !isLoading
            ) { Text("创建小组") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(inviteCode, { inviteCode = it }, Modifier.weight(1f), label = { Text("邀请码") }, singleLine = true)
            // Same pattern for joining: the code is trimmed, sent and cleared at once, and the
            // button is disabled when blank or loading.
            Button(
                onClick = { groupViewModel.joinGroup(inviteCode.trim()); inviteCode = "" },
                enabled = inviteCode.isNotBlank() && !isLoading
            ) { Text("加入小组") }
        }
        // The empty-state hint appears only after loading, so it does not flash during the first
        // fetch.
        if (groups.isEmpty() && !isLoading) {
            Text("还没有小组，创建一个或用邀请码加入", Modifier.padding(vertical = 16.dp), color = savanaSecondaryText)
        }
        LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row is drawn by the function GroupItemContent returns, called with this
            // LazyItemScope and the row index.
            items(groups.size) { index -> GroupItemContent(groups, onGroupSelected, userProfile)(this, index) }
        }
    }
}

// 小组卡片：名称、类型、是否由当前用户创建，以及邀请码
@Composable
fun CandyGroupCard(group: Group, currentUserId: Int?, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(group.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Any groupType other than SPECIAL is labelled as a standard group.
                Text(if (group.groupType == "SPECIAL") "特别小组" else "标准小组", color = savanaAccent)
            }
            // The owner label shows only when ownerId equals currentUserId.
            if (group.ownerId == currentUserId) {
                Text("我创建的", style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText)
            }
            // The invite code line is drawn only when the group carries a code.
            group.inviteCode?.let { CandyGroupCodeText(it)() }
        }
    }
}
