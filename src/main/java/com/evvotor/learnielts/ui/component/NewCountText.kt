/*
 * Renders the new-word count as bold text in the caller's color, so a count of 5 shows 学习 5 词
 * (learn 5 words).
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.NewCountText(
    newCount: Int,
    contentColor: Color
) {
    Text(
        text = "学习 $newCount 词",
        color = contentColor,
        fontWeight = FontWeight.Bold
    )
}
