/*
 * Draws only the label and arrow of a plan list's expand toggle. The caller supplies the clickable
 * container around them.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.utils.PlanInfo

// 计划列表的展开/收起按钮内容
@Composable
fun ExpandToggleContent(isExpanded: Boolean, plans: List<PlanInfo>) {
    // When collapsed, the label carries the plan count; for example, five plans show 5 in the
    // text.
    Text(if (isExpanded) "收起" else "展开全部 ${plans.size} 个计划", color = savanaSecondaryText)
    Icon(if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = null)
}
