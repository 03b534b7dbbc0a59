/*
 * Holds the pieces of the post-detail screen: a back button, two LazyItemScope wrappers that
 * forward to PostDetailItem and CommentCountItem, and the bottom comment bar. The bar keeps its
 * text and error flag in MutableStates owned by the caller. It sends through
 * communityViewModel.createComment on the caller's coroutine scope.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.PostDetailResponse
import com.evvotor.learnielts.viewmodel.CommunityViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TopBarNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
}

// 帖子正文（作者、标题、标签、图片、点赞）
@Composable
internal fun LazyItemScope.PostDetailHeader(
    post: PostDetailResponse,
    authorInfoHeight: MutableState<Int>,
    onTagClick: (String) -> Unit,
    communityViewModel: CommunityViewModel,
    postId: Int
) = PostDetailItem(post, authorInfoHeight, onTagClick, communityViewModel, postId)(this)

// 评论区标题：全部回复 N
@Composable
internal fun LazyItemScope.CommentsHeader(post: PostDetailResponse) = CommentCountItem(post)(this)

/**
 * 底部评论栏：空内容标红不发送；发送成功清空输入，失败标红保留草稿。
 */
@Composable
internal fun BottomCommentBar(
    scope: CoroutineScope,
    communityViewModel: CommunityViewModel,
    postId: Int,
    commentText: MutableState<String>,
    isCommentError: MutableState<Boolean>,
    isLoading: Boolean
) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Any edit clears the error flag, so the red outline from an empty send or a failed post
        // goes away as soon as the user types.
        OutlinedTextField(
            value = commentText.value,
            onValueChange = {
                commentText.value = it
                isCommentError.value = false
            },
            label = { Text("写评论") },
            isError = isCommentError.value,
            modifier = Modifier.weight(1f)
        )
        // Disabled while isLoading is true. The text is trimmed first, so input of only spaces
        // counts as empty and is neither sent nor cleared.
        TextButton(enabled = !isLoading, onClick = {
            val content = commentText.value.trim()
            if (content.isEmpty()) {
                isCommentError.value = true
                // Returns from the click lambda only, so no coroutine is launched.
                return@TextButton
            }
            scope.launch {
                // The trimmed content is what gets sent, and the field itself is only changed
                // after createComment returns.
                if (communityViewModel.createComment(postId, content)) commentText.value = ""
                else isCommentError.value = true
            }
        }) { Text("发送") }
    }
}
