/*
 * Shows one community post with its comments, and a bar at the bottom for writing a new comment.
 * PostDetailScreen asks CommunityViewModel to load the post by id, then redraws from its
 * selectedPost and isLoading flows. The header and each comment go into one lazy list. How far
 * that list has scrolled decides whether the top bar shows a compact author row, built by
 * TopBarTitle and AuthorInfoRow. The comment text and error flag are held on this screen and
 * handed to the bottom bar as mutable state.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import com.evvotor.learnielts.data.model.CommentWithUser
import com.evvotor.learnielts.data.model.PostDetailResponse
import com.evvotor.learnielts.data.model.UserInfo
import com.evvotor.learnielts.ui.theme.savanaBackground
import com.evvotor.learnielts.viewmodel.CommunityViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun containsChinese(text: String): Boolean {
    // Returns true as soon as any single character falls in the range, so mixed text counts, and
    // an empty string gives false.
    return text.any { it.code in 0x4e00..0x9fa5 } // 中文 Unicode 范围
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(
    postId: Int,
    communityViewModel: CommunityViewModel,
    onBack: () -> Unit,
    onTagClick: (String) -> Unit
) {
    // Sends the system back gesture to the same onBack callback that the top bar's navigation icon
    // uses.
    BackHandler {
        onBack()
    }
    // Keyed on postId, so the fetch runs when the screen first appears and again only if postId
    // changes, not on every recomposition.
    LaunchedEffect(postId) {
        communityViewModel.fetchPostById(postId)
    }
    val post by communityViewModel.selectedPost.collectAsState()
    val isLoading by communityViewModel.isLoading.collectAsState()
    // These are kept as MutableState objects rather than delegated values, so BottomCommentBar can
    // both read and write them.
    val commentText = remember { mutableStateOf("") }
    val isCommentError = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Starts at 0 and is handed to PostDetailHeader. While it stays 0, only the item-index test
    // below can make the top bar title appear.
    val authorInfoHeight = remember { mutableStateOf(0) }

    // derivedStateOf recomputes only when the scroll values change, and recomposes readers only
    // when the Boolean flips. Example: with authorInfoHeight 120, an offset of 100 on item 0 gives
    // false and 130 gives true. Any firstVisibleItemIndex of 1 or more gives true whatever the
    // offset.
    val showTopBar by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 ||
            (authorInfoHeight.value > 0 && listState.firstVisibleItemScrollOffset > authorInfoHeight.value)
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { if (showTopBar) TopBarTitle(post) },
                navigationIcon = { TopBarNavigationIcon(onBack) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = savanaBackground
                )
            )
        },
        bottomBar = {
            Surface(
                color = Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp
            ) {
                BottomCommentBar(
                    scope = scope,
                    communityViewModel = communityViewModel,
                    postId = postId,
                    commentText = commentText,
                    isCommentError = isCommentError,
                    isLoading = isLoading
                )
            }
        },
        containerColor = savanaBackground,
        content = { paddingValues ->
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // A spinner replaces the whole list whenever the shared isLoading flag is set, not
                // only before the first load.
                if (isLoading || post == null) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else {
                    // post is a delegated property, so Kotlin cannot smart-cast it. The check in
                    // the if above is what makes this !! hold.
                    val safePost = post!!
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                    ) {
                        item {
                            PostDetailHeader(
                                post = safePost,
                                authorInfoHeight = authorInfoHeight,
                                onTagClick = onTagClick,
                                communityViewModel = communityViewModel,
                                postId = postId
                            )
                        }
                        // The comments heading is added as its own item only when there is at
                        // least one comment.
                        if (safePost.comments.isNotEmpty()) {
                            item { CommentsHeader(safePost) }
                        }
                        // Items are keyed by comment id, so each comment keeps its item state when
                        // the list changes. Ids must be unique within the list, because LazyColumn
                        // throws on duplicate keys.
                        items(
                            count = safePost.comments.size,
                            key = { index -> safePost.comments[index].id }
                        ) { index ->
                            CommentItem(comment = safePost.comments[index])
                        }
                    }
                }
            }
        }
    )
}

/**
 * Shows the author as a 40dp round avatar beside their name and the post time. It uses the large
 * avatar variant and falls back to the default image URL when avatarUrl is null. The name falls
 * back to email when nickname is null. The time is formatted in the device's default locale with a
 * 24-hour clock.
 */
@Composable
internal fun AuthorInfoSection(
    info: UserInfo,
    date: Date,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val avatarPainter = rememberAsyncImagePainter(
            model = info.avatarUrl?.large ?: "https://api.avatarhost.example/avatars/default_avatar.png"
        )
        Image(
            painter = avatarPainter,
            contentDescription = "作者头像",
            modifier = Modifier.size(40.dp).clip(CircleShape)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(info.nickname ?: info.email, fontWeight = FontWeight.Bold)
            Text(
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * This is the compact form used in the top bar: the small avatar variant at 32dp, and the name on
 * one line, cut off with an ellipsis so it fits the bar.
 */
@Composable
private fun AuthorInfoRow(info: UserInfo) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        val avatarPainter = rememberAsyncImagePainter(
            model = info.avatarUrl?.small ?: "https://api.avatarhost.example/avatars/default_avatar.png"
        )
        Image(
            painter = avatarPainter,
            contentDescription = "作者头像",
            modifier = Modifier.size(32.dp).clip(CircleShape)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = info.nickname ?: info.email,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The first padding leaves a 12dp gap above and below each card, the white rounded background is
 * drawn inside that gap, and the second padding insets the content by 12dp. Swapping their order
 * would change where the white card is drawn.
 */
@Composable
fun CommentItem(comment: CommentWithUser) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Debug log of the commenter's avatar URL
        val commentAvatarUrl = comment.user.avatarUrl?.large
        // This runs on every recomposition of the item, not once per comment.
        Log.d("调试-头像-社区", "评论者 (ID: ${comment.user.id}) 头像URL: $commentAvatarUrl")

        Image(
            painter = rememberAsyncImagePainter(
                model = comment.user.avatarUrl?.large
                    ?: "https://api.avatarhost.example/avatars/default_avatar.png"
            ),
            contentDescription = "用户头像",
            modifier = Modifier.size(40.dp).clip(CircleShape)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Name and time sit at opposite ends of the row. The time format leaves out the
                // year.
                Text(text = comment.user.nickname ?: comment.user.email, fontWeight = FontWeight.Bold)
                Text(
                    text = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(comment.createdAt),
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(comment.content)
            // The image and its spacer appear only when imageUrl is non-null and not blank. An
            // empty or whitespace-only URL shows the text alone.
            comment.imageUrl?.takeIf { it.isNotBlank() }?.let {
                Spacer(modifier = Modifier.height(8.dp))
                // The image fills the width and is cropped to a fixed 150dp height, so images of
                // any shape take the same space.
                AsyncImage(
                    model = comment.imageUrl,
                    contentDescription = "评论图片",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .clip(MaterialTheme.shapes.medium),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

// 顶栏标题：帖子加载后显示作者
@Composable
private fun TopBarTitle(post: PostDetailResponse?) {
    // Until the post has loaded this draws nothing, leaving the bar with only its navigation icon.
    post?.let { AuthorInfoRow(it.author) }
}
