/*
 * Suspending wrapper that hands the word and context to the view model's playWord.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

private suspend fun playWordAloud(viewModel: DictionaryViewModel, word: String, context: Context) {
    viewModel.playWord(word, context)
}
