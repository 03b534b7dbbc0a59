/*
 * Removes the plan's local files by plan name, after deletePlanOnServer has seen the server
 * deletion succeed.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.utils.PlanInfo

internal fun AuthViewModel.deletePlanOnServerCoroutine(planInfo: PlanInfo) {
    FileHelper.deletePlan(context, planInfo.planName)
}
