/*
 * Overwrites the locally stored plans with the server's list; loadPlans calls it before publishing
 * the plans flow.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.data.model.PlanResponse
import com.evvotor.learnielts.utils.FileHelper

internal fun AuthViewModel.syncPlansCoroutine(plansFromServer: List<PlanResponse>) {
    FileHelper.overwriteLocalPlansFromServer(context, plansFromServer)
}
