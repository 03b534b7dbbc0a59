/*
 * Builds the setup step for a Chinese-to-English multiple-choice quiz by reusing
 * DateWordPickerScreen with requireMastered set. Chosen words flow through the view model's
 * definitions and ChineseDefinitionExtractor.simplify, and the shuffled word-to-Chinese pairs go
 * to onSetup.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

/**
 * 中译英-选择题 配置流程入口页。
 */
@Composable
fun ChineseToEnglishSelectSetup(
    context: Context,
    viewModel: DictionaryViewModel,
    source: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    initialDay: String? = null,
    onBack: () -> Unit,
    onSetup: (List<Pair<String, String>>) -> Unit = {}
) {
    DateWordPickerScreen(
        context = context,
        title = "选择日期开始中译英选择",
        requireMastered = true,
        source = source,
        initialDay = initialDay,
        onSubmit = { selectedWords ->
            val chinesePairs = selectedWords.mapNotNull { word ->
                val def = viewModel.getDefinition(word)
                // A null from simplify drops that word, so three picked words may yield only two
                // pairs.
                ChineseDefinitionExtractor.simplify(def)?.let { word to it }
            }
            val finalQuestions = chinesePairs.shuffled()
            if (finalQuestions.isNotEmpty()) {
                // With no surviving pairs, onSetup is skipped and nothing else happens here.
                onSetup(finalQuestions)
            }
        },
        onBack = onBack
    )
}
