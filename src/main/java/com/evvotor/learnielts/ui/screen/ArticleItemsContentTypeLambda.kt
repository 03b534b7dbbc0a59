/*
 * Gives every item a null content type through one shared instance.
 */
package com.evvotor.learnielts.ui.screen

class ArticleItemsContentTypeLambda :
    Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null

    companion object {
        @JvmField
        val INSTANCE = ArticleItemsContentTypeLambda()
    }
}
