/*
 * Renders the favorites count header as one centered line of small gray text, sized to the full
 * width, with a fixed spacer above and below.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.room.ArticleDetailEntity

private class FavCountHeader(
    private val favoriteArticles: State<List<ArticleDetailEntity>>,
) {
    /**
     * Reading favoriteArticles.value during composition makes this header recompose whenever the
     * favorites list changes.
     */
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        // The 32 dp spacers on both sides set the header apart from the surrounding items.
        Spacer(
            Modifier.height(32.dp)
        )
        // The count is the list size: three saved articles shows 共收藏 3 篇文章, and an empty list
        // shows 0.
        Text(

            "共收藏 ${favoriteArticles.value.size} 篇文章",

            Modifier.fillMaxWidth(),

            color = Color.Gray,

            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(
            Modifier.height(32.dp)
        )
    }
}
