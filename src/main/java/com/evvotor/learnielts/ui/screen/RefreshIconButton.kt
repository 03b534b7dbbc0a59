/*
 * Top-bar refresh button that asks the ArticleViewModel to reload reading history; the RowScope
 * receiver limits it to row content such as app-bar actions.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.evvotor.learnielts.viewmodel.ArticleViewModel

/** Refresh icon button for reading footprint top bar. */
@Composable
private fun RowScope.RefreshIconButton(articleViewModel: ArticleViewModel) {
    // Keying remember on the view model keeps one lambda across recompositions and builds a new
    // one only for a different view model.
    val onRefresh = remember(articleViewModel) {
        { articleViewModel.refreshReadingHistory() }
    }
    IconButton(onClick = onRefresh) {
        Icon(Icons.Default.Refresh, contentDescription = "刷新")
    }
}
