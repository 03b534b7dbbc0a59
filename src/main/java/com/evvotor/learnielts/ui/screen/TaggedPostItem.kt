package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.data.model.PostResponse

/** Lazy list item content: shows the post at the given index as a PostCard; a click reports the post id, tag clicks go to onTagClick. */
class TaggedPostItem(
    private val items: List<PostResponse>,
    private val onPostClick: (Int) -> Unit,
    private val onTagClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items; a list shorter than the lazy list's count throws
        // here.
        val post = items[index]
        // The whole post goes to PostCard, but a click reports only post.id; tag clicks pass the
        // tag straight through.
        PostCard(
            post,
            { onPostClick(post.id) },
            onTagClick
        )
    }
}
