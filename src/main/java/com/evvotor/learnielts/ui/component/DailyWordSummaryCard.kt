/*
 * Draws a word plan's daily summary from values that are all passed in, and forwards each tap to
 * one of five callbacks without keeping any state of its own. The header gives the plan name all
 * remaining width, so the star-map and settings icons stay at the right edge. The progress bar and
 * its caption sit in one clickable column, so a tap on either opens the progress view. The bottom
 * row splits its width equally between the outlined review button and the filled candyPink
 * new-word button, whose labels come from ReviewCountText and NewCountText.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.ui.theme.candyPink

/**
 * 计划的今日摘要：新词/复习按钮、进度条（已学/总数，点按进入复习进度）、剩余天数、设置与星图入口。
 */
@Composable
fun DailyWordSummaryCard(
    planName: String,
    newCount: Int,
    reviewCount: Int,
    progress: Pair<Int, Int>,
    remainingDays: Int,
    onReviewClick: () -> Unit,
    onNewClick: () -> Unit,
    onGearClick: () -> Unit,
    onProgressClick: () -> Unit,
    onStarMapClick: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets a long plan name shrink or wrap while the two icon buttons keep
                // their size.
                Text(planName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onStarMapClick) { Icon(Icons.Default.Star, contentDescription = "星图") }
                IconButton(onClick = onGearClick) { Icon(Icons.Default.Settings, contentDescription = "计划设置") }
            }
            // 总数为 0（词表未加载）时进度为 0
            val (completed, total) = progress
            // clickable is applied before padding, so the vertical padding around the bar is part
            // of the tap target too.
            Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onProgressClick).padding(vertical = 8.dp)) {
                // The ratio is computed inside a lambda that the indicator reads. For example,
                // progress (30, 120) gives 30f / 120 = 0.25, a quarter-filled bar.
                LinearProgressIndicator(
                    progress = { if (total > 0) completed.toFloat() / total else 0f },
                    modifier = Modifier.fillMaxWidth(),
                    color = candyPink
                )
                // With progress (30, 120) and remainingDays 5, the caption shows "30 / 120"
                // followed by the remaining-days text with 5.
                Text("$completed / $total · 还需 $remainingDays 天", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
            // Both buttons use weight(1f) within a 12dp-spaced row, so each takes half of the
            // width left after the gap.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onReviewClick, modifier = Modifier.weight(1f)) {
                    ReviewCountText(reviewCount, candyPink)
                }
                Button(
                    onClick = onNewClick,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = candyPink)
                ) {
                    // The label colour is white to contrast with the candyPink container set on
                    // this button.
                    NewCountText(newCount, Color.White)
                }
            }
        }
    }
}
