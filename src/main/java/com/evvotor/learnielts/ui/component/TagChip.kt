/*
 * Draws a tag as "#tag" text in CandyBlue on a pale rounded pill and reports taps through onClick.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.ui.theme.CandyBlue

// 帖子标签，点击查看该标签下的帖子
@Composable
fun TagChip(tag: String, onClick: () -> Unit) {
    // Clip comes first, so the tinted background and the click ripple both follow the 12dp rounded
    // shape. Padding comes last, so it sits inside the background and the tap area. For example,
    // tag "ielts" shows "#ielts".
    Text(
        text = "#$tag",
        color = CandyBlue,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(CandyBlue.copy(alpha = 0.1f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp)
    )
}
