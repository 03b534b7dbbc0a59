/*
 * Loads the words of the named list and passes them, together with the current music item, to
 * onSourceSelected.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.utils.WordFlashListManager

/**
 * 列表项选择动作
 */
internal fun selectWordSourceList(
    context: Context,
    listName: String,
    onSourceSelected: (WordFlashMusicItem, List<String>) -> Unit,
    selectedMusic: WordFlashMusicItem
) {
    // The list is fetched again at tap time rather than reusing the count's earlier lookup.
    val words = WordFlashListManager.getWordsForList(context, listName)
    onSourceSelected(selectedMusic, words)
}
