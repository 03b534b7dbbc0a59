/*
 * Supplies the label 关闭 (close) for the privacy policy in bold 16sp, styled the same as the agree
 * label.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PrivacyPolicyCloseButtonText() {
    Text(
        text = "关闭",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
