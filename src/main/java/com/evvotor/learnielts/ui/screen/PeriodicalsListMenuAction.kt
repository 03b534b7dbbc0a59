/*
 * Renders an overflow menu button that opens a menu sheet by setting shared MutableState to true;
 * this class never resets it.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PeriodicalsListMenuAction(
    private val showMenuSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // remember keeps one lambda instance across recompositions, so IconButton gets a stable
        // onClick; that lambda keeps the showMenuSheet captured in the first composition.
        val onClick = remember {
            {
                showMenuSheet.value = true
                Unit
            }
        }
        IconButton(onClick = onClick) {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = "更多",
                tint = ScreenTextColor,
            )
        }
    }
}
