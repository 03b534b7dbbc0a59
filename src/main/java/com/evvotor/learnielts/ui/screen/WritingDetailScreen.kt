/*
 * Shows one writing prompt, an essay editor with a live word count, and the action buttons, along
 * with the screen that shows the correction feedback. The prompt body is fetched over HTTP through
 * produceState, keyed on the prompt id and the user's content prefix. When the prefix is null or
 * the fetch fails, only the title is shown. The essay text lives in a remembered MutableState that
 * is handed to WritingActionButtons together with the detail state and the view model's loading
 * state. showRetryMessage and outlinedButtonContent are defined here for that buttons composable.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.ArticleDetail
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.CommunityViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 写作：题目（当前内容小组下的 writing/{id}.json）、作文输入框，下方为 AI 批改与分享到社区（WritingActionButtons）。
 * scope 取自外层：分享后立即离开本页，提示仍能显示。
 */
@Composable
fun WritingDetailScreen(
    articleViewModel: ArticleViewModel,
    authViewModel: AuthViewModel,
    promptSnippet: ArticleSnippet,
    scope: CoroutineScope,
    onNavigateToFeedback: () -> Unit,
    onNavigateToCommunity: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The initializer runs only when the ViewModelStoreOwner has no CommunityViewModel yet. A
    // later recomposition reuses that instance with the authViewModel it was first given.
    val communityViewModel = viewModel<CommunityViewModel>(initializer = {
        CommunityViewModel(context.applicationContext as Application, authViewModel)
    })
    val prefix by authViewModel.contentPrefix.collectAsState()
    // A change of id or prefix restarts the fetch. The remembered value is not reset to null
    // first, so the previous detail stays visible until the new result arrives.
    val promptDetailState = produceState<ArticleDetail?>(null, promptSnippet.id, prefix) {
        // The prefix is pasted directly before "writing/", so it must end with a slash. For
        // example, prefix "g1/" and id 7 give ".../g1/writing/7.json". A null prefix sets the
        // value to null without any request.
        value = prefix?.let { fetchWritingPrompt("https://content.example/${it}writing/${promptSnippet.id}.json") }
    }
    // The holder itself is passed down rather than its value, so WritingActionButtons reads and
    // shares the same text.
    val userWritingState = remember { mutableStateOf("") }
    BackHandler { onBack() }

    // The whole page scrolls as one column, so a long prompt pushes the editor and buttons further
    // down.
    Column(Modifier.fillMaxSize().background(savanaBackground).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text(promptSnippet.title ?: "", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Each content entry is shown as its own line, and nothing is shown until the detail
        // arrives.
        promptDetailState.value?.content?.forEach { sentence ->
            Text(sentence.sentence, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = savanaText)
        }
        OutlinedTextField(
            value = userWritingState.value,
            onValueChange = { userWritingState.value = it },
            label = { Text("我的作文") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp).padding(16.dp)
        )
        // Counts runs of ASCII letters and apostrophes. For "It's a well-known fact" that gives
        // It's, a, well, known, fact, which is 5. Digits and non-Latin characters are not counted,
        // and the count is recomputed on every edit.
        Text(
            "字数：${Regex("[A-Za-z']+").findAll(userWritingState.value).count()}",
            Modifier.padding(horizontal = 16.dp),
            color = savanaSecondaryText
        )
        // The loading state is collected here, so this screen recomposes as the view model's
        // loading flag changes.
        WritingActionButtons(
            articleViewModel, promptSnippet, onNavigateToFeedback, scope, context, communityViewModel,
            promptDetailState, onNavigateToCommunity, userWritingState, articleViewModel.isLoading.collectAsState()
        )
    }
}

// 读取写作题目详情；失败时为 null（只显示题目标题）
private suspend fun fetchWritingPrompt(url: String): ArticleDetail? = withContext(Dispatchers.IO) {
    try {
        val request = okhttp3.Request.Builder().url(ApiClient.contentUrl(url)).build()
        // A new OkHttpClient is built for each call, and use closes the response whichever branch
        // returns. A null body string makes gson.fromJson return null.
        okhttp3.OkHttpClient().newCall(request).execute().use { response ->
            if (response.isSuccessful) ApiClient.gson.fromJson(response.body?.string(), ArticleDetail::class.java) else null
        }
    } catch (e: Exception) {
        // Any exception here, including a network or JSON parsing error, is logged and turned into
        // null, so the screen shows only the title.
        Log.e("调试-写作", "写作题目读取失败: $url", e)
        null
    }
}

// 批改未完成：留在本页，提示重试
internal suspend fun showRetryMessage(context: Context) = withContext(Dispatchers.Main) {
    // Toasts must be shown from the main thread, so this switches to Dispatchers.Main.
    Toast.makeText(context, "批改失败，请稍后重试", Toast.LENGTH_SHORT).show()
}

// 分享按钮的文字
internal val outlinedButtonContent: @Composable RowScope.() -> Unit = { Text("分享到社区") }

/**
 * AI 批改结果（submit_and_correct 返回的 WritingFeedback）。
 */
@Composable
fun WritingFeedbackScreen(articleViewModel: ArticleViewModel, onBack: () -> Unit) {
    val feedback by articleViewModel.writingFeedback.collectAsState()
    BackHandler { onBack() }
    Column(Modifier.fillMaxSize().background(savanaBackground).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("AI批改结果", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Shows an empty page body until writingFeedback holds a result.
        Text(feedback?.feedback ?: "", Modifier.padding(16.dp), color = savanaText)
    }
}
