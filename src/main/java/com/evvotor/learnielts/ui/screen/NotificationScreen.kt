/*
 * Shows the notification list with an in-place detail view. The remembered selected item switches
 * the same screen between list and detail. Opening an item with an ossPath asks the view model for
 * the full text, which arrives through selectedNotificationDetail. The detail view uses that text
 * only when its id matches the open item. Back, from the system or the arrow, closes the detail
 * first and leaves the screen only from the list.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.evvotor.learnielts.data.model.Notification
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.NotificationViewModel
import com.evvotor.learnielts.viewmodel.NotificationViewModelFactory

/**
 * 通知列表；点开一条显示详情（有 ossPath 时从内容主机取正文，否则用列表里的 body）。
 */
@Composable
fun NotificationScreen(authViewModel: AuthViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val viewModel: NotificationViewModel = viewModel(
        factory = NotificationViewModelFactory(context.applicationContext as Application, authViewModel)
    )
    val notifications by viewModel.notifications.collectAsState()
    val detail by viewModel.selectedNotificationDetail.collectAsState()
    var selected by remember { mutableStateOf<Notification?>(null) }
    // Fetches once per entry into composition, not on recompositions.
    LaunchedEffect(Unit) { viewModel.fetchNotifications() }
    // With a notification open, back returns to the list instead of leaving.
    BackHandler { if (selected != null) selected = null else onBack() }

    Column(Modifier.fillMaxSize().background(savanaBackground)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { if (selected != null) selected = null else onBack() }) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
            }
            Text("通知", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        val current = selected
        if (current == null) {
            // There is no loading flag here, so "暂无通知" also shows until the first fetch returns.
            if (notifications.isEmpty()) {
                Text("暂无通知", Modifier.padding(16.dp), color = savanaSecondaryText)
            }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                // Notification id is the lazy-list key and must be unique.
                items(notifications, key = { it.id }) { n ->
                    Card(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable {
                            selected = n
                            // Only items with an ossPath trigger a detail request. Others are
                            // shown from their list fields alone.
                            n.ossPath?.let { viewModel.fetchNotificationDetail(it) }
                        }
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(n.title, fontWeight = FontWeight.Bold)
                            n.summary?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                            Text(n.publishDate, style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText)
                        }
                    }
                }
            }
        } else {
            // 详情未到（或属于上一条）时先显示列表里的内容
            val shown = if (current.ossPath != null && detail?.id == current.id) detail!! else current
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                Text(shown.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(shown.publishDate, style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText)
                // Shows body if present. Otherwise it shows "加载中…" when a detail is expected, else
                // the summary or an empty string. A fetched detail with a null body keeps showing
                // "加载中…".
                Text(
                    shown.body ?: if (current.ossPath != null) "加载中…" else (shown.summary ?: ""),
                    Modifier.padding(top = 12.dp)
                )
            }
        }
    }
}
