/*
 * Marks a shared Compose state as true when the WebView finishes loading a page; this class never
 * resets it.
 */
package com.evvotor.learnielts.ui.screen

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class PageLoadedWebViewClient(private val isWebViewPageLoaded: MutableState<Boolean>): WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        isWebViewPageLoaded.value = true
    }
}
