/*
 * Keeps two fixed composable lambdas as top-level values that screens pass as navigation-icon and
 * button slot content.
 */
package com.evvotor.learnielts.ui.screen.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backNavigationIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, "返回") }

/**
 * The RowScope receiver fits row-based content slots.
 */
internal val startButtonContent: @Composable RowScope.() -> Unit = { Text("开始") }
