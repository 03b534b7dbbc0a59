/*
 * Hosts the date-based word picker and, when a test starts, turns the chosen words into
 * word-to-Chinese-definition pairs, drops any word without an extractable Chinese definition,
 * shuffles the pairs and passes them to onStartTest.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

@Composable
fun SpeechRecognitionTestSetupScreen(
    context: Context,
    viewModel: DictionaryViewModel,
    source: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    planId: String? = null,
    onStartTest: (List<Pair<String, String>>) -> Unit,
    onBack: () -> Unit
) {
    DateWordPickerScreen(
        context = context,
        title = "选择日期开始读词填空",
        includeJapanese = true,
        source = source,
        planId = planId,
        onStartTest = { selectedWords ->
            val wordDefinitionPairs = selectedWords.mapNotNull { word ->
                val definition = viewModel.getDefinition(word)
                val chineseDefinition = ChineseDefinitionExtractor.extract(definition)
                // If two of three picked words yield Chinese text, only those two pairs are kept.
                if (chineseDefinition != null) word to chineseDefinition else null
            }.shuffled()
            if (wordDefinitionPairs.isNotEmpty()) {
                // If no word survives the filter, onStartTest is never called.
                onStartTest(wordDefinitionPairs)
            }
        },
        onBack = onBack
    )
}
