/*
 * Icon button that opens the bottom sheet by setting the shared visibility flag to true.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.OpenSheetButton(showBottomSheet: MutableState<Boolean>) {
    // The click lambda is remembered once, so it is not rebuilt on each recomposition.
    IconButton(onClick = remember { { showBottomSheet.value = true } }) { AudioBookDetailMenuIcon() }
}
