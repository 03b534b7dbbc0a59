/*
 * Sends WebView JavaScript console messages to Logcat at debug level, with the source line number
 * and source id.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class WebViewConsoleClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d(
            "调试-WebViewConsole",
            "${consoleMessage.message()} -- From line ${consoleMessage.lineNumber()} of ${consoleMessage.sourceId()}"
        )
        // Returning true marks the message as handled.
        return true
    }
}
