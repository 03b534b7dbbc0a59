/*
 * Wraps the shared date and word picker: picked words are paired with definitions from the view
 * model, shuffled, and passed to the caller as (word, definition) pairs.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

@Composable
fun WordToMeaningSelectSetup(
    context: Context,
    viewModel: DictionaryViewModel,
    mode: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    reviewQuery: String? = null,
    onBack: () -> Unit,
    onSubmit: (List<Pair<String, String>>) -> Unit = {}
) {
    // Words without a definition are dropped, so picking 5 words where 1 has none gives 4 pairs in
    // random order.
    DateWordPickerScreen(
        context = context,
        title = "选择日期开始以词选意",
        showDate = true,
        mode = mode,
        reviewQuery = reviewQuery,
        onBack = onBack,
        onSubmit = { words ->
            val wordMeaningList = words
                .mapNotNull { word ->
                    viewModel.getDefinition(word)?.let { definition ->
                        word to definition
                    }
                }
                .shuffled()

            if (wordMeaningList.isNotEmpty()) {
                // Reached only when at least one pair exists, so the callback never receives an
                // empty list.
                onSubmit(wordMeaningList)
            }
        }
    )
}
