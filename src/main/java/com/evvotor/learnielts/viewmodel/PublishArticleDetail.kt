/*
 * Publishes a loaded article, which may be null, as the current article, then clears the loading
 * flag.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.data.model.ArticleDetail

/**
 * 将已加载好的文章正文 publish 到 _currentArticle 并清除 loading 标志
 */
class PublishArticleDetail(
    private val viewModel: ArticleViewModel,
    private val articleDetail: ArticleDetail?
) {
    fun execute() {
        viewModel._currentArticle.value = articleDetail
        viewModel._isLoading.value = false
    }
}
