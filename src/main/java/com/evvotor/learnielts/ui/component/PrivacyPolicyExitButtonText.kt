/*
 * Supplies the privacy-policy label 不同意并退出 APP (disagree and exit the app) as gray 13sp text.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PrivacyPolicyExitButtonText() {
    Text(
        text = "不同意并退出 APP",
        color = Color.Gray,
        fontSize = 13.sp
    )
}
