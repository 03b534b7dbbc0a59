/*
 * Reacts to each emitted string. A null clears the view model's article and OSS state. A non-null
 * value sets up the OSS client, starts the latest and top-news fetches, then logs every locally
 * read article on the IO dispatcher. It writes the view model's backing fields directly.
 */
package com.evvotor.learnielts.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 收到 null 时清空文章与 OSS 状态；否则初始化 OSS 客户端、拉取文章并输出本地数据库调试日志
 */
class ArticleIdCollector(
    private val viewModel: ArticleViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null resets all five holders, so no stale article or client outlives the value.
        if (value == null) {
            viewModel._articleList.value = emptyList()
            viewModel._currentArticle.value = null
            viewModel._latestArticle.value = null
            viewModel._topNewsArticle.value = null
            viewModel._ossClient.value = null
        } else {
            viewModel.initializeOssClient()
            viewModel.fetchLatestArticle()
            viewModel.fetchTopNewsArticle()

            // The database read is launched in viewModelScope, so emit returns without waiting and
            // the logging is cancelled with the view model.
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                try {
                    val readArticles = viewModel.articleRepository.articleDao.getAllReadArticles().first()
                    Log.d("调试-启动检查", "========== [Local DB Check] Start ==========")
                    Log.d("调试-启动检查", "本地数据库已读文章总数: ${readArticles.size}")
                    for (article in readArticles) {
                        Log.d(
                            "调试-启动检查",
                            "ResourceID: ${article.id} | Title: ${article.title} | IsRead: ${article.isRead}"
                        )
                    }
                    Log.d("调试-启动检查", "========== [Local DB Check] End ==========")
                } catch (e: Exception) {
                    Log.e("调试-启动检查", "无法查询本地数据库: ${e.message}")
                }
            }
        }
    }
}
