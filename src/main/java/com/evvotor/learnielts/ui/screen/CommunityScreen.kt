/*
 * Shows a community post list that loads more posts from CommunityViewModel as the user nears the
 * end of the list, and draws each post as a card. CommunityScreen builds the view model through a
 * factory that receives the shared AuthViewModel, then collects its post list and loading flag.
 * The auth profile is used twice: it gates entry behind a nickname dialog, and each change of its
 * active content group id triggers a refresh. Scroll position feeds a derived boolean, and an
 * effect turns that boolean into fetchPosts calls. PostCard holds no state; it formats one
 * PostResponse and passes card and tag clicks to callbacks.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.PostResponse
import com.evvotor.learnielts.ui.component.FlowRow
import com.evvotor.learnielts.ui.component.TagChip
import com.evvotor.learnielts.ui.theme.CandyBlue
import com.evvotor.learnielts.ui.theme.SavanaBackground
import com.evvotor.learnielts.ui.theme.SavanaSecondaryText
import com.evvotor.learnielts.ui.theme.SavanaText
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.CommunityViewModel
import com.evvotor.learnielts.viewmodel.CommunityViewModelFactory
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 社区/讨论板列表屏幕
 * 支持无限滚动加载。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onPostClick: (Int) -> Unit,
    onNavigateToCreatePost: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onTagClick: (String) -> Unit,
) {
    // With enabled set to false this handler never intercepts the system back press, so the lambda
    // does not run and back is left to other handlers; only the top bar button calls onBack here.
    BackHandler(enabled = false) { onBack() }
    val context = LocalContext.current

    // 1. 初始化 CommunityViewModel
    val communityFactory =
        CommunityViewModelFactory(context.applicationContext as Application, authViewModel)
    // viewModel returns the same instance for the current ViewModelStoreOwner across
    // recompositions, so the factory built above is only used when that instance is first created.
    val communityViewModel: CommunityViewModel = viewModel(factory = communityFactory)

    // 2. 收集 ViewModel 的状态
    val posts by communityViewModel.posts.collectAsState()
    val isLoading by communityViewModel.isLoading.collectAsState()

    // 昵称弹窗状态
    var showNicknameDialog by remember { mutableStateOf(false) }
    val profile by authViewModel.profile.collectAsState()
    // Null while the profile is missing or has no active group; the refresh effect below then
    // loads nothing.
    val activeContentGroupId = profile?.activeContentGroupId
    val listState = rememberLazyListState()

    // 4. 监听滚动事件
    val isScrolledToEnd by remember {
        // derivedStateOf re-reads layoutInfo on every scroll but only notifies readers when the
        // boolean result changes, so the effect keyed on it restarts only on true/false
        // transitions.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            if (layoutInfo.totalItemsCount == 0) {
                false
            } else {
                val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                // Adding one turns the zero-based index into a count of items up to the last
                // visible one; if nothing is visible yet it falls back to index 0, giving 1.
                val lastVisibleItemIndex = (lastVisibleItem?.index ?: 0) + 1
                // Example: with 20 items and last visible index 14, 15 >= 15 is true.
                // totalItemsCount includes the loading footer while isLoading is true, and with 5
                // or fewer items the threshold is zero or below, so the result is always true.
                lastVisibleItemIndex >= layoutInfo.totalItemsCount - 5 // 提前 5 个 item 加载
            }
        }
    }

    // 5. 触发"加载更多"
    LaunchedEffect(isScrolledToEnd) {
        // isLoading is read when the effect launches and is not a key, so if a load is running at
        // the moment the flag turns true, nothing is fetched until the flag goes false and true
        // again.
        if (isScrolledToEnd && !isLoading) {
            Log.d("调试-帖子", "CommunityScreen: 滚动到底部，触发 fetchPosts()。")
            communityViewModel.fetchPosts()
        }
    }

    // 6. 昵称检查
    LaunchedEffect(profile) {
        // A null profile opens no dialog; a null or blank nickname does, and this is checked again
        // each time the profile value changes.
        profile?.let {
            if (it.nickname.isNullOrBlank()) {
                showNicknameDialog = true
            }
        }
    }

    if (showNicknameDialog) {
        // Every exit from this dialog also closes it: dismissing or pressing the back button
        // leaves through onBack, and confirming navigates to the profile screen.
        AlertDialog(
            onDismissRequest = {
                onBack() // 如果用户不设置昵称，直接返回
                showNicknameDialog = false
            },
            title = { Text("需要设置昵称", fontWeight = FontWeight.Bold) },
            text = { Text("进入社区前，请先设置您的昵称。") },
            confirmButton = {
                TextButton(onClick = {
                    showNicknameDialog = false
                    onNavigateToProfile() // 跳转到个人资料页
                }) { Text("去设置") }
            },
            dismissButton = {
                TextButton(onClick = {
                    onBack() // 返回
                    showNicknameDialog = false
                }) { Text("返回") }
            }
        )
    }

    // 7. 监听组ID变化和启动时刷新
    LaunchedEffect(activeContentGroupId) {
        // Copied into a local val so the null check smart-casts; a refresh runs on first
        // composition with a non-null id and again on each later change of id.
        val groupId = activeContentGroupId
        if (groupId != null) {
            Log.d("调试-帖子", "CommunityScreen: activeGroupId 变为 $groupId, 触发 refreshPosts()。")
            communityViewModel.refreshPosts()
        } else {
            Log.d("调试-帖子", "CommunityScreen: activeGroupId 为 null, 不加载帖子。")
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("社区", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = SavanaBackground
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNavigateToCreatePost,
                containerColor = CandyBlue,
                contentColor = Color.White
            ) { Icon(Icons.Default.Add, contentDescription = "发帖") }
        },
        containerColor = SavanaBackground
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The full-screen spinner appears only for the first load; an empty list that is not
            // loading shows an empty LazyColumn instead.
            if (posts.isEmpty() && isLoading) {
                CircularProgressIndicator(
                    Modifier.align(
                        Alignment.Center
                    )
                )
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {

                    // No item key is given, so rows are identified by position in the list.
                    items(posts) { post ->
                        PostCard(
                            post = post,
                            onClick = { onPostClick(post.id) },
                            onTagClick = onTagClick // 传递标签点击回调
                        )
                    }

                    // "加载中" 指示器
                    if (isLoading) {
                        // This footer adds to totalItemsCount, which the scroll check above
                        // compares against.
                        item {
                            CircularProgressIndicator(Modifier.padding(16.dp))
                        }
                    }
                }
            }
        }
    }
}


/**
 * 社区帖子卡片
 */
@Composable
fun PostCard(
    post: PostResponse,
    onClick: () -> Unit,
    onTagClick: (String) -> Unit // 处理标签点击
) {
    // The card's own elevation is zero, so the only shadow is the one drawn by the modifier, using
    // the same 20dp shape so it matches the rounded corners; clickable comes after it and covers
    // the whole card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            // 卡片样式
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(20.dp),
                spotColor = SavanaText.copy(alpha = 0.05f)
            )
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            // 元信息
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The ?: fallback applies only when nickname is null; an empty nickname string is
                // shown as it is.
                Text(
                    text = post.author.nickname ?: post.author.email,
                    color = SavanaSecondaryText,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.weight(1f))
                // The pattern has month and day only, so posts from different years on the same
                // date look the same; the formatter is created anew each time the card recomposes.
                Text(
                    text = SimpleDateFormat("MM-dd", Locale.getDefault()).format(post.createdAt),
                    color = SavanaSecondaryText.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Separates the author/date row from the title.
            Spacer(Modifier.height(8.dp))
            // 标题
            Text(
                text = post.title,
                style = MaterialTheme.typography.titleLarge.copy(
                    color = SavanaText,
                    fontWeight = FontWeight.Bold
                )
            )
            // 标签行
            if (post.tags.isNotEmpty()) {
                // The spacer sits inside the tag check, so posts without tags get no extra gap
                // above the preview.
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    horizontalSpacing = 8.dp,
                    verticalSpacing = 4.dp
                ) {
                    // Each chip passes its own tag string to onTagClick; the card's onClick is not
                    // called for these clicks.
                    post.tags.forEach { tag ->
                        TagChip(
                            tag = tag,
                            onClick = { onTagClick(tag) } // 传递点击事件
                        )
                    }
                }
            }
            // The preview below is cut to three lines with an ellipsis, so long posts keep cards
            // of similar height.
            Spacer(Modifier.height(8.dp))

            // 内容预览
            Text(
                text = post.content,
                color = SavanaText.copy(alpha = 0.8f),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )



        }
    }
}
