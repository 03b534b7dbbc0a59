/*
 * Renders one named word list as a card. It takes the list name at index from items and counts
 * that list's words for the label. A tap on the card selects that list with the current music. The
 * menu button marks the list as the menu target and opens the action menu.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.utils.WordFlashListManager

/**
 * 列表项动作
 */
@Composable
internal fun LazyItemScope.WordSourceListItem(
    items: List<String>,
    index: Int,
    context: Context,
    onSourceSelected: (WordFlashMusicItem, List<String>) -> Unit,
    selectedMusic: WordFlashMusicItem,
    listForMenu: MutableState<String?>,
    showActionMenu: MutableState<Boolean>
) {
    val list = items[index]
    val wordsCount = WordFlashListManager.getWordsForList(context, list).size
    
    val onSelect = remember(context, list, onSourceSelected, selectedMusic) {
        {
            selectWordSourceList(context, list, onSourceSelected, selectedMusic)
        }
    }
    
    // Keyed only on list, since the two MutableState holders are written directly. It sets which
    // list the menu targets before flagging the menu as shown.
    val onMenu = remember(list) {
        {
            listForMenu.value = list
            showActionMenu.value = true
        }
    }
    
    WordSourceCard(
        title = list,
        count = wordsCount,
        onClick = onSelect,
        onMenuClick = onMenu
    )
}
