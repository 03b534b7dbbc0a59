package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.util.Log
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.room.ExclusionWordEntity
import com.evvotor.learnielts.data.room.PlanDatabase
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel

/**
 * 从计划词表中选出今日新词（排除服务器上已学过的词），上传到 POST plans/{id}/daily_words。
 * 返回是否有新词上传成功。
 */
suspend fun generateNewWordsLocally(context: Context, plan: PlanInfo, authViewModel: AuthViewModel): Boolean {
    val planId = plan.serverId ?: return false
    val token = authViewModel.token.value ?: return false
    return try {
        val dao = PlanDatabase.getInstance(context, plan.selectedPlan).planWordDao()
        dao.clearExclusionWords()
        dao.insertExclusionWords(ApiClient.authService.getAllInteractedWords("Bearer $token").map { ExclusionWordEntity(it) })
        val words = dao.getNewWordsUsingJoin(plan.dailyCount)
        Log.d("调试-新词生成", "计划 '${plan.planName}' 本地生成 ${words.size} 个新词")
        words.isNotEmpty() && authViewModel.uploadDailyWords(planId, words)
    } catch (e: Exception) {
        Log.e("调试-新词生成", "本地生成新词失败", e)
        false
    }
}
