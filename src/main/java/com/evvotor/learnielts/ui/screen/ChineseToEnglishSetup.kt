/*
 * Wraps DateWordPickerScreen with requireMastered set and the source and day passed through, doing
 * all its work in onSubmit. The flow matches ChineseToEnglishSelectSetup except for the title and
 * using ChineseDefinitionExtractor.extract instead of simplify.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

/**
 * 中译英 配置流程入口页。
 * 负责选择单词范围并提取中文释义，然后把打乱后的题目交给 onSetup。
 */
@Composable
fun ChineseToEnglishSetup(
    context: Context,
    viewModel: DictionaryViewModel,
    source: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    initialDay: String? = null,
    onBack: () -> Unit,
    onSetup: (List<Pair<String, String>>) -> Unit = {}
) {
    DateWordPickerScreen(
        context = context,
        title = "选择日期开始中译英",
        requireMastered = true,
        source = source,
        initialDay = initialDay,
        onSubmit = { selectedWords ->
            val chinesePairs = selectedWords.mapNotNull { word ->
                val def = viewModel.getDefinition(word)
                // Each pair is (English word, extracted Chinese); a null extract result leaves
                // that word out instead of failing the whole set.
                ChineseDefinitionExtractor.extract(def)?.let { word to it }
            }
            val finalQuestions = chinesePairs.shuffled()
            if (finalQuestions.isNotEmpty()) {
                // Order is reshuffled on every submit, and an empty list never reaches onSetup.
                onSetup(finalQuestions)
            }
        },
        onBack = onBack
    )
}
