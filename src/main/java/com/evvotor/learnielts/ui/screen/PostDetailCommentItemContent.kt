/*
 * Renders the comment at a given index of a fixed list, followed by a divider, as one lazy list
 * item.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.data.model.CommentWithUser

internal class PostDetailCommentItemContent(
    private val items: List<CommentWithUser>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the lookup throws.
        val item = items[index]
        CommentItem(comment = item)
        Divider()
    }
}
