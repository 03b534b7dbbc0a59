/*
 * Turns a plan into today's new-word upload. It returns false early for a plan with no server id
 * or when there is no token.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.util.Log
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel

/**
 * 从计划词表中选出今日新词（FileHelper.generateTodayWordListFromPlan，与新建计划时同一份今日词表），
 * 上传到 POST plans/{id}/daily_words。返回是否有新词上传成功。
 */
suspend fun generateNewWordsLocally(context: Context, plan: PlanInfo, authViewModel: AuthViewModel): Boolean {
    val planId = plan.serverId ?: return false
    if (authViewModel.token.value == null) return false
    return try {
        val words = FileHelper.generateTodayWordListFromPlan(context, plan, authViewModel)
        Log.d("调试-新词生成", "计划 '${plan.planName}' 本地生成 ${words.size} 个新词")
        // Short-circuits: an empty word list skips the upload and yields false.
        words.isNotEmpty() && authViewModel.uploadDailyWords(planId, words)
    } catch (e: Exception) {
        // Any exception from generation or upload is logged and reported as false instead of being
        // thrown.
        Log.e("调试-新词生成", "本地生成新词失败", e)
        false
    }
}
