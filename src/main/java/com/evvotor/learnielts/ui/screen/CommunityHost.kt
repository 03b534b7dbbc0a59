/*
 * Routes the community section among post detail, a tag's post list and the main community screen,
 * using three remembered local values. A non-null postId wins over tag, and when both are null
 * CommunityScreen is shown. One CommunityViewModel, built from the application context and
 * authViewModel, is shared by all of these views. The create-post form opens in a full-width
 * Dialog drawn over CommunityScreen, so the list behind it stays composed.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.ui.theme.SavanaBackground
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.CommunityViewModel
import com.evvotor.learnielts.viewmodel.CommunityViewModelFactory

/**
 * 社区：帖子列表 -> 详情 / 标签下的帖子；发帖在列表之上弹出，列表不离开组合（不重复刷新）。
 */
@Composable
fun CommunityHost(authViewModel: AuthViewModel, onBack: () -> Unit, onNavigateToProfile: () -> Unit) {
    val context = LocalContext.current
    // viewModel() returns the instance stored in the nearest ViewModelStoreOwner. The factory is
    // used only when that instance is first created.
    val communityViewModel: CommunityViewModel =
        viewModel(factory = CommunityViewModelFactory(context.applicationContext as Application, authViewModel))
    var postId by remember { mutableStateOf<Int?>(null) }
    var tag by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Opening a tag also clears postId, so a tag tapped inside a post detail leads to the tag's
    // list. It then asks the view model to load posts for that tag.
    val openTag = { t: String ->
        tag = t
        postId = null
        communityViewModel.fetchPostsByTag(t)
    }
    // Local copies allow smart casts, which delegated vars do not permit.
    val id = postId
    val tagName = tag
    if (id != null) {
        // Back from a detail clears only postId. If a tag was set, the user returns to that tag's
        // list instead of the main screen.
        PostDetailScreen(id, communityViewModel, onBack = { postId = null }, onTagClick = openTag)
    } else if (tagName != null) {
        // This BackHandler exists only in the tag branch, where it clears the tag and returns to
        // the main screen.
        BackHandler { tag = null }
        val posts by communityViewModel.posts.collectAsState()
        Column(Modifier.fillMaxSize().background(SavanaBackground)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TopBarNavigationIcon { tag = null }
                Text("#$tagName", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            // 同一份列表既给条数也给条目，避免新旧列表错位
            val list = posts
            // TaggedPostItem returns a function of item scope and index; tapping a post sets
            // postId, which switches to the detail branch.
            val item = TaggedPostItem(list, { postId = it }, openTag)
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(list.size) { index -> item(this, index) }
            }
        }
    } else {
        CommunityScreen(
            authViewModel = authViewModel,
            onBack = onBack,
            onPostClick = { postId = it },
            onNavigateToCreatePost = { creating = true },
            onNavigateToProfile = onNavigateToProfile,
            onTagClick = openTag
        )
        // The dialog can open only from the main branch, because creating is checked only here.
        if (creating) {
            // usePlatformDefaultWidth = false lets the form fill the screen width; dismissing the
            // dialog, for example by back, clears creating.
            Dialog(onDismissRequest = { creating = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                // onDone closes the dialog by clearing creating.
                CreatePostScreen(communityViewModel, onDone = { creating = false })
            }
        }
    }
}

/**
 * 发帖：标题、正文、标签（逗号或空格分隔），发到当前内容小组。
 */
@Composable
fun CreatePostScreen(communityViewModel: CommunityViewModel, onDone: () -> Unit) {
    // Collects a title, body and tags and submits them through CommunityViewModel.createPost. The
    // form state is remembered only for this composition, so it is lost when the dialog closes.
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf("") }
    val isLoading by communityViewModel.isLoading.collectAsState()
    Column(
        Modifier.fillMaxSize().background(SavanaBackground).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TopBarNavigationIcon(onDone)
            Text("发帖", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(title, { title = it }, label = { Text("标题") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(content, { content = it }, label = { Text("正文") }, modifier = Modifier.fillMaxWidth(), minLines = 4)
        OutlinedTextField(tags, { tags = it }, label = { Text("标签") }, modifier = Modifier.fillMaxWidth())
        // The button stays disabled while a request is loading, and also when the title or body is
        // blank. Values are trimmed before sending, and tags go as one raw string. A non-null post
        // in the callback closes the form; a null post keeps it open and shows a toast.
        Button(
            enabled = title.isNotBlank() && content.isNotBlank() && !isLoading,
            onClick = {
                communityViewModel.createPost(title.trim(), content.trim(), tags.trim(), null, context) { post ->
                    if (post != null) onDone()
                    else Toast.makeText(context, "发帖失败，请先选择当前内容小组", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("发布") }
    }
}
