/*
 * Renders the word collection entry at a given list index as a card whose delete action removes
 * that entry's word through AuthViewModel.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.data.remote.WordCollectionItem
import com.evvotor.learnielts.viewmodel.AuthViewModel

internal class MyWordcollectionItemContent(private val items: List<WordCollectionItem>, private val authViewModel: AuthViewModel) {
  @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index is outside items.
    val item = items[index]
    WordCollectionCard(wordCollectionItem = item, onDelete = {
      authViewModel.removeWordFromMyWordcollection(item.word)
      })
  }
}
