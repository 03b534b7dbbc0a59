/*
 * Renders a collapsible word-collection section as the content of one lazy-list item. Every value
 * it reads and writes arrives as Compose state from the caller, so it holds no state of its own
 * and the caller decides what the show flags lead to. The expanded flag picks one of two layouts:
 * a single summary row when collapsed, or four count rows plus a collapse button when expanded.
 * Tapping a count row sets that list's show flag, and for three of the four lists it first asks
 * AuthViewModel to fetch that list.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.remote.WordCollectionItem
import com.evvotor.learnielts.ui.component.CandyMenuItem
import com.evvotor.learnielts.ui.component.SectionTitle
import com.evvotor.learnielts.ui.theme.candyGreen
import com.evvotor.learnielts.ui.theme.candyPink
import com.evvotor.learnielts.viewmodel.AuthViewModel

/**
 * Reading any of these State values during composition subscribes the composable to it, so a
 * change made by the caller or by the view model redraws the counts and the layout.
 */
class UserProfileItemContent(
    private val isWordCollectionExpanded: MutableState<Boolean>,
    private val authViewModel: AuthViewModel,
    private val myWordcollection: State<List<WordCollectionItem>>,
    private val showMyWordcollectionScreen: MutableState<Boolean>,
    private val graduatedWords: State<List<String>>,
    private val showGraduatedWordsScreen: MutableState<Boolean>,
    private val familiarWords: State<Set<String>>,
    private val showFamiliarWordsScreen: MutableState<Boolean>,
    private val lapsedWords: State<List<String>>,
    private val showLapsedWordsScreen: MutableState<Boolean>
) {
    /**
     * Declared as a LazyItemScope extension, so it can be called only inside a lazy list's item
     * block; nothing in its body uses that scope.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // 🌟 手风琴主开关 (预留了 Interaction Source，不显示点击波纹)
            val interactionSource = remember { MutableInteractionSource() }
            // The header row toggles the section from either state, and with indication set to
            // null it shows no ripple; the interaction source is remembered so one instance lasts
            // across recompositions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = interactionSource, indication = null) {
                        // A plain negation, so two taps in a row return the section to its
                        // starting state.
                        isWordCollectionExpanded.value = !isWordCollectionExpanded.value
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                SectionTitle("我的词库")
                // The arrow reads the same flag, so it points up while expanded and down while
                // collapsed.
                Icon(
                    imageVector = if (isWordCollectionExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = "Toggle",
                    modifier = Modifier.size(20.dp),
                    tint = savanaSecondaryText.copy(alpha = 0.5f)
                )
            }

            // animateContentSize animates the height change when the content swaps between the
            // one-row and the five-element layouts.
            Column(
                modifier = Modifier.fillMaxWidth().animateContentSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // When collapsed, the summary row can only expand the section; collapsing needs
                // the header or the button at the bottom.
                if (!isWordCollectionExpanded.value) {
                    CandyMenuItem(
                        icon = Icons.Default.LibraryBooks,
                        title = "生词本 · 已毕业 · 熟词本 · 遗忘单词",
                        subtitle = "点击展开",
                        color = candyBlue,
                        onClick = { isWordCollectionExpanded.value = true }
                    )
                } else {
                    // The subtitle is the list's current size, so an empty list shows 0; unlike
                    // the next three rows, this tap triggers no fetch and only raises the screen
                    // flag.
                    CandyMenuItem(
                        icon = Icons.Default.Book,
                        title = "生词本",
                        subtitle = "${myWordcollection.value.size} 词",
                        color = candyBlue,
                        onClick = { showMyWordcollectionScreen.value = true }
                    )
                    // The fetch call is made before the screen flag is set, so both happen in the
                    // same click handler.
                    CandyMenuItem(
                        icon = Icons.Default.WorkspacePremium,
                        title = "已毕业",
                        subtitle = "${graduatedWords.value.size} 词",
                        color = candyGreen,
                        onClick = {
                            authViewModel.fetchGraduatedWords()
                            showGraduatedWordsScreen.value = true
                        }
                    )
                    // familiarWords is a Set, so its count shows distinct words, while the two
                    // List-backed counts include every entry.
                    CandyMenuItem(
                        icon = Icons.Default.CheckCircle,
                        title = "熟词本",
                        subtitle = "${familiarWords.value.size} 词",
                        color = savanaAccent,
                        onClick = {
                            authViewModel.fetchFamiliarWords()
                            showFamiliarWordsScreen.value = true
                        }
                    )
                    // The same fetch-then-show order as the two rows above, here for the
                    // lapsed-word list.
                    CandyMenuItem(
                        icon = Icons.Default.Snooze,
                        title = "遗忘单词",
                        subtitle = "${lapsedWords.value.size} 词",
                        color = candyPink,
                        onClick = {
                            authViewModel.fetchLapsedWords()
                            showLapsedWordsScreen.value = true
                        }
                    )
                    // The centred text button is the third way to change the flag and, like the
                    // summary row, sets it in one direction only.
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        TextButton(
                            onClick = { isWordCollectionExpanded.value = false },
                            colors = ButtonDefaults.textButtonColors(contentColor = savanaSecondaryText)
                        ) { Text("收起列表 ^") }
                    }
                }
            }
        }

    }
}
