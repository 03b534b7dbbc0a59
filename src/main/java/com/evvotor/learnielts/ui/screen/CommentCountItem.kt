/*
 * Renders a lazy-list header that shows the reply label followed by the number of comments on the
 * given post.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.PostDetailResponse

internal class CommentCountItem(private val currentPost: PostDetailResponse)  {
    @Composable
    operator fun invoke(p1: LazyItemScope): Unit = with(p1) {
        // The count is the size of the comments list at each composition, so a post with no
        // comments shows 0.
        Text(
            text = "全部回复 ${currentPost.comments.size}",
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
