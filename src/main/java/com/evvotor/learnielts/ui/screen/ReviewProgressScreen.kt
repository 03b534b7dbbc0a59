/*
 * Shows one plan's review progress: a header with the plan name, an overview card, and one card
 * per word. The list comes from authViewModel.reviewProgress, which fetchReviewProgress fills
 * using the plan's server id. OverviewCardItem and ReviewProgressItemContent build the cards from
 * that same state.
 */
package com.evvotor.learnielts.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.ReviewProgressItem
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 复习进度：首页计划卡片的进度条进入；总览卡片（单词数）在上，下面每个单词的状态与下次复习日期。
 */
@Composable
fun ReviewProgressScreen(plan: PlanInfo, authViewModel: AuthViewModel, onBack: () -> Unit) {
    val progressItems = authViewModel.reviewProgress.collectAsState()
    // Keyed on serverId. When it is null, no fetch is made and the list shows whatever
    // reviewProgress already holds.
    LaunchedEffect(plan.serverId) { plan.serverId?.let { authViewModel.fetchReviewProgress(it) } }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(savanaBackground)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ReviewProgressBackButton(onBack)()
            Text("复习进度 · ${plan.planName}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // The item count and ReviewProgressItemContent both use this one snapshot, while the
        // overview card receives the State itself.
        val items = progressItems.value
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item { with(OverviewCardItem(progressItems)) { invoke() } }
            items(items.size) { index -> with(ReviewProgressItemContent(items)) { invoke(index) } }
        }
    }
}

// 总览：本计划在复习中的单词数
@Composable
fun OverviewCard(count: Int) {
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("复习总览", Modifier.padding(start = 8.dp).weight(1f), fontWeight = FontWeight.Bold)
            OverviewCardCountText(count)()
        }
    }
}

// 一个单词：状态与下次复习日期
@Composable
fun ReviewProgressCard(item: ReviewProgressItem) {
    // Formats nextReviewAt as year-month-day in the device's default time zone. The formatter is
    // created again on each composition of the card.
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(item.nextReviewAt)
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.word, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Column(horizontalAlignment = Alignment.End) {
                Text(item.status, style = MaterialTheme.typography.bodyMedium, color = candyBlue)
                Text("下次复习 $date", style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText)
            }
        }
    }
}
