/*
 * Binds one article to the click callback; invoking it with no arguments passes that article on.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.ArticleSnippet

internal class ArticleClickAction(
    private val onArticleClick: (ArticleSnippet) -> Unit,
    private val article: ArticleSnippet
) : Function0<Unit> {
    override fun invoke() {
        onArticleClick(article)
    }
}
