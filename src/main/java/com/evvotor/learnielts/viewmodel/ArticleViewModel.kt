package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// 文章、新闻与杂志（由 ArticleViewModelFactory 创建，需要 AuthViewModel 的 token 与内容前缀）
class ArticleViewModel(
    application: Application,
    internal val authViewModel: AuthViewModel
) : AndroidViewModel(application)
