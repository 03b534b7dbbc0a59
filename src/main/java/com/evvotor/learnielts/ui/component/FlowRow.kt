/*
 * Gives this package a FlowRow with horizontal and vertical spacing names, passing horizontal
 * spacing as main-axis spacing and vertical spacing as cross-axis spacing to the cet4 layout.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// 标签换行排布：沿用真题词库页的 FlowRow（横向间距 / 行间距）
@Composable
fun FlowRow(
    horizontalSpacing: Dp,
    verticalSpacing: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The fully qualified name is needed because this function is also called FlowRow. An
    // unqualified call here would resolve to itself and recurse.
    com.evvotor.learnielts.ui.screen.cet4.FlowRow(
        modifier = modifier,
        mainAxisSpacing = horizontalSpacing,
        crossAxisSpacing = verticalSpacing,
        content = content
    )
}
