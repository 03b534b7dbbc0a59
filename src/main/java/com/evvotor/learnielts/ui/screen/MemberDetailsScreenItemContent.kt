/*
 * Renders one lazy-list row by casting the item at an index to a plan, reading its progress from
 * observable state keyed by plan id, and passing the learned-over-total fraction and label to
 * PlanProgressItem.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.evvotor.learnielts.data.model.PlanProgressResponse
import com.evvotor.learnielts.data.model.PlanResponse

class MemberDetailsScreenItemContent(
    private val items: List<*>,
    private val progress: State<Map<Int, PlanProgressResponse>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val plan = items[index] as PlanResponse
        val planProgress = progress.value[plan.id]
        val learnedCount = planProgress?.learnedCount ?: 0
        // With no progress entry, the row shows 0 / 1 and a fraction of 0f.
        val totalCount = planProgress?.totalCount ?: 1
        val percentage = learnedCount.toFloat() / totalCount
        PlanProgressItem(
            planName = plan.planName,
            percentage = percentage,
            countText = "$learnedCount / $totalCount"
        )
    }
}
