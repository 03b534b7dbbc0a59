/*
 * Builds a meaning-to-word quiz: it pairs each word picked by date with a Chinese meaning taken
 * from its definition, shuffles the pairs and hands them to onWordsSelected.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context

import androidx.compose.runtime.Composable

import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

@Composable
fun MeaningToWordSelectSetup(
    context: Context,
    viewModel: DictionaryViewModel,
    source: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    word: String? = null,
    onBack: () -> Unit,
    onWordsSelected: (List<Pair<String, String>>) -> Unit = {}
) {
    DateWordPickerScreen(
        context,
        "选择日期开始以意选词",
        true,
        source,
        word,
        { selectedWords ->
            // Words without an extractable Chinese meaning are skipped
            val questions = selectedWords.mapNotNull { wordItem ->
                val definition = viewModel.getDefinition(wordItem)
                // A null meaning makes let return null, so mapNotNull drops that word; picking
                // three words where one has no meaning leaves two shuffled pairs.
                val meaning = ChineseDefinitionExtractor.extract(definition)
                meaning?.let { wordItem to it }
            }.shuffled()

            // If every word was dropped, onWordsSelected is not called at all.
            if (questions.isNotEmpty()) {
                onWordsSelected(questions)
            }
        },
        onBack
    )
}
