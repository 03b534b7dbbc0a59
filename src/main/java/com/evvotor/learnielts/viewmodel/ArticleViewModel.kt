package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.model.MagazineIssue
import com.evvotor.learnielts.data.model.WritingFeedback
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.WritingSubmissionItem
import com.evvotor.learnielts.data.repository.ArticleRepository
import com.evvotor.learnielts.data.repository.fetchArticleManifest
import com.evvotor.learnielts.data.repository.fetchArticleManifestWithLogging
import com.evvotor.learnielts.data.room.SavaUserDatabase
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

    // 写作练习：题目清单、AI 批改（isLoading 为提交中）与我的作文
    internal val articleRepository = ArticleRepository(ApiClient.authService, SavaUserDatabase.getInstance(application).articleDao(), application)
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    internal val _writingPrompts = MutableStateFlow<List<ArticleSnippet>>(emptyList())
    val writingPrompts: StateFlow<List<ArticleSnippet>> = _writingPrompts
    internal val _writingFeedback = MutableStateFlow<WritingFeedback?>(null)
    val writingFeedback: StateFlow<WritingFeedback?> = _writingFeedback
    internal val _myWritings = MutableStateFlow<List<WritingSubmissionItem>>(emptyList())
    val myWritings: StateFlow<List<WritingSubmissionItem>> = _myWritings

    fun fetchWritingPrompts() = fetchManifestInto("writing") { _writingPrompts.value = it }

    // 提交作文并取回批改；onResult(true) 表示已拿到批改结果
    fun submitWritingForCorrection(promptId: Long, content: String, onResult: (Boolean) -> Unit) {
        val token = authViewModel.token.value ?: return onResult(false)
        viewModelScope.launch {
            _isLoading.value = true
            val feedback = articleRepository.submitWritingAndGetCorrection(token, promptId, content)
            if (feedback != null) _writingFeedback.value = feedback
            _isLoading.value = false
            onResult(feedback != null)
        }
    }

    fun fetchMyWritings() {
        val token = authViewModel.token.value ?: return
        viewModelScope.launch { _myWritings.value = articleRepository.getMyWritings(token) }
    }
}
