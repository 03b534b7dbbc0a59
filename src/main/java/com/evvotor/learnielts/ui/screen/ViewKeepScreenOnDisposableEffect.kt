/*
 * Clears the view's keep-screen-on flag when the Compose effect that returns this result is
 * disposed.
 */
package com.evvotor.learnielts.ui.screen

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class ViewKeepScreenOnDisposableEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
