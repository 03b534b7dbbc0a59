/*
 * Renders one image row of a lazy list: the image at the given index is drawn full width from its
 * URL, with its explanation as a gray caption below.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.ArticleImage

/**
 * Display image list item content.
 */
internal class ImageItemContent(
    private val items: List<ArticleImage>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the item count given to the lazy list must match
        // items.size.
        val image = items[index]
        AsyncImage(
            model = image.url,
            contentDescription = image.explanation,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
        )
        // A blank explanation gets no caption but is still the image's content description.
        if (image.explanation.isNotBlank()) {
            Text(
                text = image.explanation,
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray
            )
        }
    }
}
