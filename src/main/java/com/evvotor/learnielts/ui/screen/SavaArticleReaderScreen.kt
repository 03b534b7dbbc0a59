/*
 * Shows an opened favourite or history article in a Scaffold with a back button and hands the body
 * to ArticleDetailContent. It loads nothing itself. The title, content, loading state and error
 * all come from the ArticleViewModel's flows.
 */
package com.evvotor.learnielts.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.room.ArticleDetailEntity
import com.evvotor.learnielts.viewmodel.ArticleViewModel

/**
 * 收藏/足迹里打开的文章：正文为 openFootprintArticle 放进 currentArticle 的内容（本地已有或刚下载）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavaArticleReaderScreen(article: ArticleDetailEntity, viewModel: ArticleViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val currentArticle by viewModel.currentArticle.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val activeSentenceIndex by viewModel.activeSentenceIndex.collectAsState()
    // Starts empty each time this screen enters composition and is kept across recompositions.
    val visibleSentenceIndices = remember { mutableStateMapOf<Int, Boolean>() }
    // The title falls back to the passed article's title while currentArticle is null. The
    // dictionary view model comes from the default viewModel() lookup for the current owner, and
    // isMagazine is fixed to false.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(currentArticle?.title ?: article.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { innerPadding ->
        ArticleDetailContent(
            article = currentArticle,
            isMagazine = false,
            activeSentenceIndex = activeSentenceIndex,
            articleViewModel = viewModel,
            dictionaryViewModel = viewModel(),
            authViewModel = viewModel.authViewModel,
            isLoading = isLoading,
            errorMessage = errorMessage,
            visibleSentenceIndices = visibleSentenceIndices,
            innerPadding = innerPadding
        )
    }
}
