/*
 * Forwards each integer that a flow emits to the view model, which selects it as the current
 * chapter.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.viewmodel.AudioBookViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class AudioBookChapterCollector(
    private val viewModel: AudioBookViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.selectChapter(value)
    }
}
