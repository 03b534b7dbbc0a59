/*
 * Shows how many articles have been read as a centered gray line inside a lazy-list item.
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

/** List item on reading history showing the number of read articles. */
@Composable
private fun LazyItemScope.ReadArticlesHeader(readArticles: State<List<ArticleDetailEntity>>) {
    // The same 32 dp spacer above and below gives the count equal padding.
    Spacer(Modifier.height(32.dp))
    // Reading readArticles.value here subscribes this item to the State, so it recomposes when the
    // list changes; a list of 5 entities shows 共阅读 5 篇文章.
    Text(
        text = "共阅读 ${readArticles.value.size} 篇文章",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        color = Color.Gray,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(32.dp))
}
