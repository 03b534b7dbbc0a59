/*
 * Moves playback on by one step. While queue items remain, it bumps the queue index and plays the
 * next item after a 1.5 s pause. Otherwise it plays the next sentence of the current article that
 * has audio.
 */
package com.evvotor.learnielts.viewmodel

import kotlinx.coroutines.delay

class PlaybackAdvancer(
    private val viewModel: ArticleViewModel
) {
    suspend fun execute() {
        if (viewModel.currentQueueIndex >= viewModel.playbackQueue.size - 1) {
            val article = viewModel.currentArticle.value ?: return
            val content = article.content ?: return
            val currentIndex = viewModel._currentPlayingSentenceIndex.value

            // 查找当前句之后第一个带音频的非标题句
            var nextPlayableIndex = -1
            // With no sentence playing (-1), nothing is searched and playback stops. Example: from
            // index 3, with item 4 a heading and item 5 holding audio, the result is 5.
            if (currentIndex != -1) {
                for (i in (currentIndex + 1) until content.size) {
                    val item = content[i]
                    if (item.isHeading) continue
                    if (!item.audioUrl.isNullOrEmpty()) {
                        nextPlayableIndex = i
                        break
                    }
                }
            }
            if (nextPlayableIndex != -1) {
                delay(1500)
                viewModel.playSentenceSequence(content[nextPlayableIndex], nextPlayableIndex)
            } else {
                // No later sentence has audio, so -1 marks playback as finished.
                viewModel._currentPlayingSentenceIndex.value = -1
            }
        } else {
            viewModel.currentQueueIndex++
            delay(1500)
            viewModel.playCurrentItemInQueue()
        }
    }
}
