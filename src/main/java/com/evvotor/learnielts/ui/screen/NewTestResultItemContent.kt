/*
 * Renders the WordResultSummary at a given list index as a WordResultCard; an out-of-range index
 * throws.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class NewTestResultItemContent(private val items: List<WordResultSummary>) {
  @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
    val summary = items[index]
    WordResultCard(summary = summary)
  }
}
