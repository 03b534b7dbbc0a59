/*
 * Renders the body of an article detail screen: a spinner while loading, an error text when there
 * is no article, and otherwise a lazy list with a header followed by one block per sentence.
 * ArticleDetailContent wraps its changing values in State holders and hands them to a private
 * composable class, whose invoke reads them. Magazine articles get highlighted sentences that seek
 * playback when tapped. Other articles get sentence blocks whose translation visibility is toggled
 * per index in a shared snapshot map.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.ArticleDetail
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

/**
 * Holds State objects rather than plain values, so the remembered list content can read current
 * values without being rebuilt whenever they change.
 */
private class ArticleDetailScreenContent(
    private val article: ArticleDetail?,
    private val isMagazineArticle: Boolean,
    private val activeSentenceIndex: State<Int>,
    private val articleViewModel: ArticleViewModel,
    private val dictionaryViewModel: DictionaryViewModel,
    private val authViewModel: AuthViewModel,
    private val isLoading: State<Boolean>,
    private val errorMessage: State<String?>,
    private val showTranslationForSentence: SnapshotStateMap<Int, Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Loading is checked first, so a spinner shows even when an article is already
            // present.
            when {
                isLoading.value -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }

                // Reached only when not loading; shows the error message, or a fixed fallback text
                // when the message is null.
                article == null -> {
                    Text(
                        text = errorMessage.value ?: "文章加载失败。",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }

                else -> {
                    // The content lambda is keyed on the State object for the active index, not on
                    // its value, so it survives index changes; each item reads the value itself
                    // and recomposes on its own.
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        content = remember<LazyListScope.() -> Unit>(article, isMagazineArticle, activeSentenceIndex, articleViewModel, dictionaryViewModel, authViewModel) {
                            {
                                item {
                                    ArticleDetailHeader(article = article)
                                }
                                // Both branches map every entry of article.content to one item,
                                // using its position as the index.
                                if (isMagazineArticle) {
                                    items(article.content.size) { index ->
                                        val sentence = article.content[index]
                                        // Exactly one sentence is highlighted, the one whose
                                        // position equals the active index: with an index of 2,
                                        // the third sentence is highlighted. Tapping seeks to the
                                        // sentence's begin_time, or to 0 when it is null.
                                        MagazineSentenceBlock(
                                            sentence = sentence,
                                            isHighlighted = index == activeSentenceIndex.value,
                                            onSentenceClick = remember(articleViewModel, sentence) { { articleViewModel.seekToTime(sentence.begin_time ?: 0L) } }
                                        )
                                    }
                                } else {
                                    items(article.content.size) { index ->
                                        val sentence = article.content[index]
                                        // A missing map entry counts as hidden, so the first tap
                                        // on a sentence stores true and the next tap stores false.
                                        SentenceBlock(
                                            sentence = sentence,
                                            index = index,
                                            dictionaryViewModel = dictionaryViewModel,
                                            authViewModel = authViewModel,
                                            onToggleTranslation = remember(index) { { showTranslationForSentence[index] = !(showTranslationForSentence[index] ?: false) } },
                                            showTranslation = showTranslationForSentence[index] ?: false
                                        )
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

// 文章详情的正文区：把当前值交给 ArticleDetailScreenContent 绘制
@Composable
fun ArticleDetailContent(
    article: ArticleDetail?,
    isMagazine: Boolean,
    activeSentenceIndex: Int,
    articleViewModel: ArticleViewModel,
    dictionaryViewModel: DictionaryViewModel,
    authViewModel: AuthViewModel,
    isLoading: Boolean,
    errorMessage: String?,
    visibleSentenceIndices: SnapshotStateMap<Int, Boolean>,
    innerPadding: PaddingValues
) {
    // A new wrapper is built and invoked on each composition; rememberUpdatedState keeps the same
    // State instances across recompositions while updating their values.
    ArticleDetailScreenContent(
        article, isMagazine, rememberUpdatedState(activeSentenceIndex), articleViewModel, dictionaryViewModel, authViewModel,
        rememberUpdatedState(isLoading), rememberUpdatedState(errorMessage), visibleSentenceIndices
    )(innerPadding)
}
