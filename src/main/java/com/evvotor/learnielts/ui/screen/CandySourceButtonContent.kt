/*
 * Renders a button label from the shared selected-source state, which is read during composition
 * so the label recomposes whenever a source is picked or cleared.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evvotor.learnielts.data.model.PeriodicalSource

internal class CandySourceButtonContent(
    private val selectedSource: MutableState<PeriodicalSource?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A non-null selection shows the first label and a null one shows the second.
        val text = if (selectedSource.value != null) "返回" else "取消"
        Text(text)
    }
}
