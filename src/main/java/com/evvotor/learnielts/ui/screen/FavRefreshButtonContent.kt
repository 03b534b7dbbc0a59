/*
 * Draws a refresh icon button inside a row; each tap asks the ArticleViewModel to refresh the
 * favorites.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.evvotor.learnielts.viewmodel.ArticleViewModel

private class FavRefreshButtonContent(
    private val articleViewModel: ArticleViewModel,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // The click lambda only forwards to refreshFavorites, and the refresh work itself is done
        // in the view model.
        IconButton (onClick = {articleViewModel.refreshFavorites()}){
            Icon(Icons.Filled.Refresh, contentDescription = null)
        }
    }
}
