/*
 * Stores a successfully parsed article in the view model's short-article state.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.data.model.ShortArticle

class ShortArticleLoaded(
    private val viewModel: ArticleViewModel,
    private val fullArticle: ShortArticle
) {
    fun invoke() {
        viewModel._shortArticle.value = fullArticle
    }
}
