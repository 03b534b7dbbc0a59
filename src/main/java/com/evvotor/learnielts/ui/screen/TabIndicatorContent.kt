/*
 * Draws a black indicator under the selected tab, reading the selected index from a MutableState
 * passed in by the caller.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class TabIndicatorContent(
    private val selectedTabIndexDelegate: MutableState<Int>
) {
    /**
     * This is a read-only delegate, so reading it inside invoke makes the indicator recompose
     * whenever the state changes.
     */
    private val selectedTabIndex by selectedTabIndexDelegate

    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // This check guards the lookup below: an index past the last tab, such as 3 with only 3
        // tabs, draws no indicator instead of throwing.
        if (selectedTabIndex < tabPositions.size) {
            TabRowDefaults.PrimaryIndicator(
                modifier = Modifier.tabIndicatorOffset(
                    currentTabPosition = tabPositions[selectedTabIndex]
                ),
                color = Color.Black
            )
        }
    }
}
