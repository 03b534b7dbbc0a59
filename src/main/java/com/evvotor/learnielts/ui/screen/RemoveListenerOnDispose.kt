/*
 * Disposal result that removes the given IsPlayingListener from the player, so the listener stops
 * updating its state afterwards.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

internal class RemoveListenerOnDispose(
    private val player: Player,
    private val listener: IsPlayingListener,
) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener) }
}
