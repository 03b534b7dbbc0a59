/*
 * Supplies the privacy-policy label 同意并继续 (agree and continue) as bold 16sp text.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PrivacyPolicyAgreeButtonText() {
    Text(
        text = "同意并继续",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
