/*
 * Opens a date-based word picker for the listening fill-in test and passes the source, the
 * optional word and both callbacks on unchanged.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource

@Composable
fun ListeningTestSetupScreen(
    context: Context,
    source: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    word: String? = null,
    onStartTest: (List<String>) -> Unit,
    onBack: () -> Unit,
) {
    // System back presses are caught here and sent to onBack.
    BackHandler { onBack() }
    DateWordPickerScreen(context, "选择日期进入听力填空", true, source, word, onStartTest, onBack)
}
