package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

// 定义一个 ViewModelFactory 来创建 Cet4ViewModel 实例
// 因为我们需要将 Application 和 AuthViewModel 实例传递进去
class Cet4ViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {

    /**
     * Any ViewModel class that Cet4ViewModel cannot be assigned to throws
     * IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // 检查 Cet4ViewModel 能否赋值给所请求的 ViewModel 类型
        if (modelClass.isAssignableFrom(Cet4ViewModel::class.java)) {
            // The cast holds because the check above confirmed that a Cet4ViewModel fits the
            // requested type T.
            @Suppress("UNCHECKED_CAST")
            // 类型转换是安全的，因为我们已经检查过了
            return Cet4ViewModel(application, authViewModel) as T
        }
        // 如果传入了别的 ViewModel 类型，抛出异常
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
