/*
 * Draws one row with a bedtime icon and a fixed reminder sentence, both tinted with the color the
 * caller passes in.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 21 点后的夜间提醒卡片内容
@Composable
fun NightCardContent(color: Color) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative (no content description); the text carries the message.
        Icon(Icons.Default.Bedtime, contentDescription = null, tint = color)
        Spacer(modifier = Modifier.width(12.dp))
        Text("夜深了，复习完今天的单词就早点休息吧", color = color, style = MaterialTheme.typography.bodyMedium)
    }
}
