/*
 * Draws every article of one FavGroupedIssue inside an animated-visibility block, stacking them
 * top-aligned in list order, each passed the same click callback.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.room.ArticleDetailEntity

/**
 * 期号展开后显示的文章列表
 */
private class FavPublicationGroupContent(
    private val issue: FavGroupedIssue,
    private val onArticleClick: (ArticleDetailEntity) -> Unit,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        Column(

            Modifier
                .padding(start = 12.dp),

            verticalArrangement = Arrangement.Top,

            horizontalAlignment = Alignment.Start,
        ) {
            // A plain loop composes all articles at once rather than lazily, and an empty articles
            // list leaves the column empty.
            for(article in issue.articles) {
                FavArticleItem(article, onArticleClick)

            }
        }
    }
}
