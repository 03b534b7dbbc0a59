/*
 * Provides the pieces used to read articles: the detail screen's bar and header, sentence audio
 * that is fetched into a file before playing, and the article list screen. Favourite state is
 * passed in by the caller, while toggling goes through ArticleViewModel using the snippet id. The
 * list screen is driven by the view model's articleList and isLoading flows and draws each row
 * through ArticleItemsContent.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.ArticleDetail
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.utils.AudioPlayer
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// 文章详情顶栏：返回、标题、收藏与笔记
@Composable
fun ArticleTopBar(
    article: ArticleDetail?,
    onBack: () -> Unit,
    articleViewModel: ArticleViewModel,
    initialArticleSnippet: ArticleSnippet,
    isFavorite: Boolean,
    onNoteClicked: () -> Unit
) {
    // The title falls back from the loaded detail, to the snippet passed in, to an empty string.
    // This lets the bar show a title before the detail arrives.
    TopAppBar(
        title = { Text(article?.title ?: initialArticleSnippet.title ?: "", maxLines = 1) },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
        },
        actions = {
            IconButton(onClick = { articleViewModel.toggleArticleFavorite(initialArticleSnippet.id) }) {
                // The icon follows the isFavorite argument rather than the view model. The toggle
                // above changes what is shown only once the caller passes a new value.
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (isFavorite) "取消收藏" else "收藏",
                    tint = if (isFavorite) Color(0xFFFF5252) else MaterialTheme.colorScheme.onSurface
                )
            }
            IconButton(onClick = onNoteClicked) { Icon(Icons.Filled.EditNote, contentDescription = "笔记") }
        }
    )
}

// 正文上方：标题、副标题、来源与日期
@Composable
fun ArticleDetailHeader(article: ArticleDetail) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(article.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        article.subtitle?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        // listOfNotNull drops a null source, so the line then holds only the date text. With a
        // source present, it reads "source · date".
        Text(
            listOfNotNull(article.source, article.publishDate.toString()).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Shows the action a tap would take: Pause while audio is playing, PlayArrow otherwise, with a
 * matching content description.
 */
@Composable
fun PlayPauseIcon(isPlaying: Boolean) {
    Icon(
        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = if (isPlaying) "暂停" else "播放"
    )
}

// 下载句子音频到缓存文件后播放
suspend fun playSentenceAudio(url: String, context: Context, target: File) {
    // execute() is a blocking call on whatever dispatcher the caller uses; only playback is moved
    // to Main. Each call builds a new OkHttpClient.
    try {
        OkHttpClient().newCall(Request.Builder().url(ApiClient.contentUrl(url)).build()).execute().use { response ->
            if (!response.isSuccessful) return
            // A null body also returns. Otherwise the whole file is overwritten with the
            // downloaded bytes.
            response.body?.bytes()?.let { target.writeBytes(it) } ?: return
        }
        // Playback starts only after the use block has closed the response and the file is fully
        // written.
        withContext(Dispatchers.Main) { AudioPlayer.play(context, target) }
    } catch (e: Exception) {
        // Download and write errors are logged and swallowed, so callers get no error signal from
        // this function.
        Log.e("调试", "句子音频下载失败: $url", e)
    }
}

// 清单中的一行：标题与来源
@Composable
fun ArticleRowItem(article: ArticleSnippet, articleViewModel: ArticleViewModel, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp, horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes the full row width through weight(1f).
        Column(Modifier.weight(1f)) {
            Text(article.title ?: "", style = MaterialTheme.typography.titleMedium)
            article.source?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

// 阅读清单：某一分类（或杂志某一期）的文章；未激活小组时为空
@Composable
fun ArticleListScreen(title: String, articleViewModel: ArticleViewModel, onArticleClick: (ArticleSnippet) -> Unit, onBack: () -> Unit) {
    // System back goes to onBack while this screen is in the composition.
    BackHandler(onBack = onBack)
    val articles by articleViewModel.articleList.collectAsState()
    val isLoading by articleViewModel.isLoading.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        // The empty message is shown only once loading has finished. While loading with no
        // articles, neither the message nor any rows appear.
        if (articles.isEmpty() && !isLoading) {
            Text("暂无文章", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn {
            // ArticleItemsContent returns a function of item scope and index, which is invoked
            // immediately for each position with this scope.
            items(articles.size) { index ->
                ArticleItemsContent(articles, false, null, articleViewModel, onArticleClick)(this, index)
            }
        }
    }
}
