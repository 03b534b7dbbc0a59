package com.evvotor.learnielts.utils

import android.content.Context
import com.evvotor.learnielts.data.room.PlanDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 本地计划与词表文件
object FileHelper {
    /**
     * 计划词表的进度：(已排除/已学的词数, 词表总词数)，读自该计划的 .db 词表。
     */
    suspend fun calculateProgress(context: Context, planName: String, category: String, selectedPlan: String): Pair<Int, Int> =
        withContext(Dispatchers.IO) {
            val dao = PlanDatabase.getInstance(context, selectedPlan).planWordDao()
            val total = dao.countAllWords()
            (total - dao.getNewWordsUsingJoin(total).size) to total
        }
}
