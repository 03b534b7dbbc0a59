package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.model.MagazineIssue
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.fetchArticleManifest
import com.evvotor.learnielts.data.repository.fetchArticleManifestWithLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// 文章、新闻与杂志（由 ArticleViewModelFactory 创建，需要 AuthViewModel 的 token 与内容前缀）
class ArticleViewModel(
    application: Application,
    internal val authViewModel: AuthViewModel
) : AndroidViewModel(application) {
    // 首页：最新文章（1 小时英语清单的第一篇）、头条、新闻、日报与杂志
    internal val _latestArticle = MutableStateFlow<ArticleSnippet?>(null)
    val latestArticle: StateFlow<ArticleSnippet?> = _latestArticle
    internal val _topNewsArticle = MutableStateFlow<ArticleSnippet?>(null)
    val topNewsArticle: StateFlow<ArticleSnippet?> = _topNewsArticle
    internal val _newsArticles = MutableStateFlow<List<ArticleSnippet>>(emptyList())
    val newsArticles: StateFlow<List<ArticleSnippet>> = _newsArticles
    internal val _dailyArticles = MutableStateFlow<List<ArticleSnippet>>(emptyList())
    val dailyArticles: StateFlow<List<ArticleSnippet>> = _dailyArticles
    internal val _magazineIssues = MutableStateFlow<List<MagazineIssue>>(emptyList())
    val magazineIssues: StateFlow<List<MagazineIssue>> = _magazineIssues

    // 读取某类清单（群组前缀下）写入 target；未登录时不请求，未激活群组时为空
    private fun fetchManifestInto(category: String, target: (List<ArticleSnippet>) -> Unit) {
        authViewModel.token.value ?: return
        val prefix = authViewModel.contentPrefix.value ?: return target(emptyList())
        viewModelScope.launch(Dispatchers.IO) {
            target(fetchArticleManifestWithLogging(ApiClient.contentUrl("https://content.example/${prefix}manifests/$category.json"), category))
        }
    }

    // 1 小时英语为所有用户共用，不带群组前缀
    fun fetchLatestArticle() {
        viewModelScope.launch(Dispatchers.IO) {
            _latestArticle.value = fetchArticleManifest(ApiClient.contentUrl("https://content.example/manifests/one_hour_english.json")).firstOrNull()
        }
    }

    fun fetchNewsArticles() = fetchManifestInto("news") { _newsArticles.value = it }

    fun fetchDailyArticles() = fetchManifestInto("daily") { _dailyArticles.value = it }

    // 头条为所有用户共用，不带群组前缀
    fun fetchTopNewsArticle() {
        viewModelScope.launch(Dispatchers.IO) {
            val top = fetchArticleManifest(ApiClient.contentUrl("https://content.example/manifests/top_news.json"))
            Log.d("调试-ArticleViewModel", "头条清单 ${top.size} 篇")
            _topNewsArticle.value = top.firstOrNull()
        }
    }

    fun fetchMagazineIssues() {
        val token = authViewModel.token.value ?: return
        viewModelScope.launch {
            _magazineIssues.value = try {
                ApiClient.authService.getMagazineIssues("Bearer $token")
            } catch (e: Exception) {
                Log.e("调试-ArticleViewModel", "获取杂志列表失败", e)
                emptyList()
            }
        }
    }
}
