/*
 * Renders the review-word count as bold text in the given color, so a count of 12 shows 复习 12 词
 * (review 12 words).
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.ReviewCountText(
    reviewCount: Int,
    reviewColor: Color
) {
    Text(
        text = "复习 $reviewCount 词",
        color = reviewColor,
        fontWeight = FontWeight.Bold
    )
}
