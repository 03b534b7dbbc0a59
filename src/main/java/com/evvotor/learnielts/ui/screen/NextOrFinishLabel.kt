/*
 * Labels the advance button "下一题" (next question) before the last index and "完成测试" (finish test)
 * on it. With 5 questions, indices 0–3 show next and index 4 shows finish. An empty list always
 * shows finish, since 0 < −1 is false.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class NextOrFinishLabel(
    private val questions: List<Pair<String, String>>,
    private val currentIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (currentIndex.intValue < questions.size - 1) "下一题" else "完成测试",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
    }
}
