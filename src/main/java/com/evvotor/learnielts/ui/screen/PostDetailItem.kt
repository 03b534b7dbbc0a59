/*
 * Renders the main body of a post detail screen as one lazy-list item: author header, title,
 * optional tags, optional cover image, content, a like row and a closing divider. The header's
 * measured height is written into a state holder that the caller supplies, so the caller can read
 * it. Tag clicks go back up through the onTagClick callback. A tap on the like button is sent to
 * the view model along with the given post id.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.evvotor.learnielts.data.model.PostDetailResponse
import com.evvotor.learnielts.ui.component.FlowRow
import com.evvotor.learnielts.ui.component.TagChip
import com.evvotor.learnielts.viewmodel.CommunityViewModel

/**
 * postId is passed separately from currentPost, and it is the id that the like toggle sends to the
 * view model.
 */
internal class PostDetailItem(
    private val currentPost: PostDetailResponse,
    private val authorInfoHeight: MutableState<Int>,
    private val onTagClick: (String) -> Unit,
    private val communityViewModel: CommunityViewModel,
    private val postId: Int
) {
    @Composable
    operator fun invoke(p1: LazyItemScope): Unit = with(p1) {
        // onSizeChanged writes the header's height in pixels into authorInfoHeight after layout
        // whenever that size changes; for example, a header 180 px tall sets the value to 180.
        AuthorInfoSection(
            info = currentPost.author,
            date = currentPost.createdAt,
            modifier = Modifier.onSizeChanged { size -> authorInfoHeight.value = size.height }
        )
        Text(text = currentPost.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The tags and their spacer appear only when the tag list is non-empty, so an untagged
        // post goes straight from the title to the 16 dp spacer below.
        if (currentPost.tags.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            FlowRow(horizontalSpacing = 8.dp, verticalSpacing = 4.dp) {
                currentPost.tags.forEach { tag ->
                    TagChip(tag = tag, onClick = { onTagClick(tag) })
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // A cover URL that is null, empty or only whitespace skips both the image and the spacer
        // that follows it.
        if (!currentPost.coverImageUrl.isNullOrBlank()) {
            AsyncImage(
                model = currentPost.coverImageUrl,
                contentDescription = "Post image",
                modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium),
                contentScale = ContentScale.FillWidth
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        Text(text = currentPost.content, style = MaterialTheme.typography.bodyLarge)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and its tint follow isLikedByUser from the post as given. The click only
            // calls the view model and changes no local state here, and the count beside it is
            // likeCount as supplied.
            val isLiked = currentPost.isLikedByUser
            IconButton(onClick = { communityViewModel.toggleLikeStatus(postId) }) {
                Icon(
                    imageVector = if (isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = "点赞",
                    tint = if (isLiked) Color.Red else Color.Gray
                )
            }
            Text(text = currentPost.likeCount.toString(), color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
        }
        Divider(modifier = Modifier.padding(vertical = 24.dp))
    }
}
