package com.evvotor.learnielts.viewmodel

/**
 * 将 isLoading 置为 false
 */
class ClearLoading(
    private val viewModel: ArticleViewModel
) {
    fun execute() {
        // This only clears the flag; the error message and article are left unchanged.
        viewModel._isLoading.value = false
    }
}
