/*
 * Renders the top of an article inside a lazy list. It shows a bold title with an optional gray
 * translation underneath. When a view model is supplied, it also shows a heart button that toggles
 * the article's favorite state. The favorite state is never read here: the caller passes
 * isFavorited, and a click only hands the article to toggleFavorite. The icon therefore changes
 * only when the caller recomposes with a new value.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.PeriodicalArticle
import com.evvotor.learnielts.viewmodel.ArticleViewModel

/**
 * Passing a null viewModel removes the button entirely, which gives a read-only header.
 */
@Composable
fun LazyItemScope.ArticleHeaderItem(
    viewModel: ArticleViewModel?,
    article: PeriodicalArticle,
    isFavorited: Boolean
) {
    // === 标题 (带收藏按钮) ===
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the text column all width left over after the button, so long titles
        // wrap instead of pushing the heart off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null title becomes an empty text rather than failing.
            Text(
                text = article.title ?: "",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // When there is no translation, this line is skipped and the column holds only the
            // title.
            article.titleTranslation?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.Gray
                )
            }
        }

        // 收藏按钮
        if (viewModel != null) {
            // The start padding keeps the button from touching the end of a long title.
            IconButton(
                onClick = { viewModel.toggleFavorite(article) },
                modifier = Modifier.padding(start = 8.dp)
            ) {
                // Icon and tint both follow isFavorited: true gives a filled red heart, false a
                // gray outline.
                Icon(
                    imageVector = if (isFavorited) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = "收藏",
                    modifier = Modifier.size(28.dp),
                    tint = if (isFavorited) Color(0xFFFF5252) else Color.Gray
                )
            }
        }
    }
    // The fixed 24dp gap follows the whole row, so it appears whether or not the button is shown.
    Spacer(modifier = Modifier.height(24.dp))
}
