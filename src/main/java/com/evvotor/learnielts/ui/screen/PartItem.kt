/*
 * Exposes PartItemContent as a LazyItemScope extension so a part can be used directly as a
 * lazy-list item.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.data.model.Part
import com.evvotor.learnielts.viewmodel.Cet4ViewModel

// 试卷中的一个部分（列表项），内容按 partType 由 PartItemContent 分派
@Composable
fun LazyItemScope.PartItem(part: Part, cet4ViewModel: Cet4ViewModel) {
    PartItemContent(part, cet4ViewModel)
}
