/*
 * Exposes methods that JavaScript in a WebView can call; WebView runs them off the main thread, so
 * each one posts its work to the hosting Activity's UI thread. If context is not an Activity, that
 * work is skipped silently and only the log lines still run. One method opens a word's definition
 * popup; the other two mark the star-map WebView as ready or failed on StarMapViewModel.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.evvotor.learnielts.ui.showDefinitionPopup
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import com.evvotor.learnielts.viewmodel.StarMapViewModel

/**
 * 一个用于连接 Android 原生代码和 WebView 中 JavaScript 的桥梁。
 * 通过 @JavascriptInterface 注解，JS 可以调用这里面的方法。
 */
class WebAppInterface(
    private val context: Context,
    private val dictionaryViewModel: DictionaryViewModel,
    private val authViewModel: AuthViewModel,
    private val starMapViewModel: StarMapViewModel
) {
    @JavascriptInterface
    fun showDefinition(word: String) {
        (context as? Activity)?.runOnUiThread {
            // A word with no definition falls back to placeholder text, so the popup still opens.
            val defText = dictionaryViewModel.getDefinition(word) ?: "（未找到释义）"
            showDefinitionPopup(context, word, defText, dictionaryViewModel, authViewModel)
        }
    }

    @JavascriptInterface
    fun onJsReady() {
        Log.d("调试-StarMap-WebView", "✅ Received onJsReady() call from JavaScript. Setting isWebViewReady to true.")
        (context as? Activity)?.runOnUiThread {
            // 通知 ViewModel 状态改变
            starMapViewModel.setWebViewReady(true)
        }
    }

    @JavascriptInterface
    fun onJsError(message: String) {
        Log.e("调试-StarMap-WebView", "❌ JavaScript Error: $message")
        (context as? Activity)?.runOnUiThread {
            // 通知 ViewModel 发生错误
            starMapViewModel.setWebViewError(true)
        }
    }
}
