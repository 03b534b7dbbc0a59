/*
 * Disposal result that clears the keep-screen-on flag from the window and does nothing when the
 * window is null.
 */
package com.evvotor.learnielts.ui.screen

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
