/*
 * Turns a grid index into a span by looking up the issue and handing it to the given span
 * function.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.evvotor.learnielts.data.model.MagazineIssue

class MagazineGridItemSpan(
    private val items: List<MagazineIssue>,
    private val span: (LazyGridItemSpanScope, MagazineIssue) -> GridItemSpan,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged, so the span function can read values such as
     * maxLineSpan to size a cell.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
