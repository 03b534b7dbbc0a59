/*
 * Opens an interactive date-based word picker for flip-card review, handing the chosen words to
 * onStartTest.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource

/**
 * Delegates everything to DateWordPickerScreen; by default it draws from learned words with no
 * plan key.
 */
@Composable
fun FlipCardMenuScreen(
    context: Context,
    source: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    planKey: String? = null,
    onStartTest: (List<String>) -> Unit,
    onBack: () -> Unit
) = DateWordPickerScreen(
    context, "选择日期进入翻牌记忆", interactive = true,
    source = source, planKey = planKey,
    onStart = onStartTest, onBack = onBack
)
