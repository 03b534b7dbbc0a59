/*
 * Renders the reading section of a lazy list: a section title followed by three menu entries
 * stacked 12.dp apart. The favourites and reading-footprint entries only set a caller-owned
 * Boolean state to true, and the caller decides what to show when it recomposes. The notes entry
 * calls the navigation callback directly. Nothing in this file sets those flags back to false, so
 * resetting them is left to whoever owns the state.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.ui.component.CandyMenuItem
import com.evvotor.learnielts.ui.component.SectionTitle
import com.evvotor.learnielts.ui.theme.candyPurple

/**
 * Holds only a callback and two shared flags; each call of invoke rebuilds the column from them.
 */
private class ReadingMenuItems(
    private val onNavigateToMyNotes: () -> Unit,
    private val showFavoriteArticlesScreen: MutableState<Boolean>,
    private val showReadingFootprintScreen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Alignment.Start keeps the title and the entries aligned to the leading edge of the
        // column.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle(
                title = "阅读",
            )

            // 我的收藏
            CandyMenuItem(
                icon = Icons.Default.Favorite,
                label = "我的收藏",
                description = "值得多次品味",
                accentColor = Color(0xFFFF5252),
                onClick = { showFavoriteArticlesScreen.value = true },
            )

            // 阅读足迹
            CandyMenuItem(
                icon = Icons.Default.HistoryEdu,
                label = "阅读足迹",
                description = "已读文章同步与回顾",
                accentColor = Color(0xFF009688),
                onClick = { showReadingFootprintScreen.value = true },
            )

            // Unlike the two entries above, this entry navigates immediately through the callback
            // instead of changing a flag.
            CandyMenuItem(
                icon = Icons.Default.EditNote,
                label = "我的笔记",
                description = "阅读随笔",
                accentColor = candyPurple,
                onClick = onNavigateToMyNotes,
            )
        }
    }
}
