/*
 * Each create call runs the stored lambda again and returns its result.
 */
package com.evvotor.learnielts.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 用一个构造函数 lambda 建 ViewModel 的通用工厂，如 ViewModelFactory { StarMapViewModel(app, authViewModel) }。
 */
class ViewModelFactory(private val creator: () -> ViewModel) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = creator()
        // A result that is not of the requested class throws IllegalArgumentException naming both
        // classes, so the unchecked cast below never gets a wrong type.
        require(modelClass.isInstance(viewModel)) { "ViewModelFactory 创建了 ${viewModel.javaClass.name}，而不是 ${modelClass.name}" }
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}
