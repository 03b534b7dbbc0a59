package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

// One row per word: shows its Chinese meaning and whether it is completed;
// tapping it selects the word, clears the input and feedback and switches to
// the writing stage.
@Composable
private fun LazyItemScope.WordSentenceItem(
    i: Int,
    displayed: List<String>,
    dictionaryViewModel: DictionaryViewModel,
    completedWords: MutableState<Set<String>>,
    selectedWord: MutableState<String>,
    sentenceInput: MutableState<String>,
    aiFeedback: MutableState<String?>,
    stage: MutableState<String>
) {
    val word = displayed[i]
    val def = dictionaryViewModel.getDefinition(word)
    // Words with no simplified definition show a placeholder instead of an empty summary.
    val simple = ChineseDefinitionExtractor.simplify(def) ?: "无释义"
    // Completion is matched by the exact word string, so case or spacing differences count as
    // different words.
    val done = completedWords.value.contains(word)
    WordRevealRow(
        word = word,
        definition = simple,
        used = done,
        onWordClick = {
            selectedWord.value = word
            sentenceInput.value = ""
            aiFeedback.value = null
            stage.value = "write"
        }
    )
}
