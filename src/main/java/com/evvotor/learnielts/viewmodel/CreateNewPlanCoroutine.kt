/*
 * Finishes creating a plan after the server has accepted it. It registers the plan in the local
 * plan list, then has FileHelper build today's word list from the plan, passing the view model
 * along. It uploads that list under the server id. It runs inside createNewPlan's try, so an
 * exception here shows the failure Toast.
 */
package com.evvotor.learnielts.viewmodel

import android.util.Log

import com.evvotor.learnielts.data.model.PlanResponse
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.utils.PlanInfo

internal suspend fun AuthViewModel.createNewPlanCoroutine(
    newPlanInfo: PlanInfo,
    planName: String,
    serverResponse: PlanResponse
) {
    FileHelper.addPlanToCurrentList(context, newPlanInfo)
    Log.d("调试-新词", "为新计划 '$planName' 生成今日词表...")
    val masteredWords = fetchMasteredWords()
    val familiarWords = _familiarWords.value
    val wordsToExclude = (masteredWords + familiarWords).distinct()

    val wordsAdded = FileHelper.generateTodayWordListFromPlan(
        context,
        newPlanInfo,
        this
    )
    Log.d("调试-新词", "为新计划生成了 ${wordsAdded.size} 个单词。")
    // An empty list is never uploaded.
    if (wordsAdded.isNotEmpty()) {
        uploadDailyWords(serverResponse.id, wordsAdded)
    }
}
