/*
 * Loads the article manifest for one category into the list state, guarded by the auth token and
 * bracketed by loading and error flags that observers watch.
 */
package com.evvotor.learnielts.viewmodel

suspend fun ArticleViewModel.fetchArticleListForCategory(category: String) {
    android.util.Log.d("调试-请求", "ViewModel: fetchArticleList function called with category: '$category'")
    _isLoading.value = true
    // Clearing the previous error first keeps a stale message from outliving a new attempt.
    _errorMessage.value = null

    val currentToken = authViewModel.token.value
    val currentPrefix = authViewModel.contentPrefix.value

    if (currentToken == null) {
        _errorMessage.value = "用户未登录，无法获取文章列表"
        _isLoading.value = false
        return
    }

    try {
        // On failure the previous list stays unchanged and only the error message is set.
        val manifest = articleRepository.getArticleManifest(currentToken, category, currentPrefix)
        _articleList.value = manifest
        android.util.Log.d("调试-ArticleViewModel", "Fetched ${manifest.size} articles for category '$category'.")

    } catch (e: Exception) {
        _errorMessage.value = "加载文章列表失败: ${e.message}"
        android.util.Log.e("调试-ArticleViewModel", "Error fetching article list for category '$category'", e)
    } finally {
        _isLoading.value = false
    }
}
