package com.evvotor.learnielts.utils

import android.content.Context
import com.evvotor.learnielts.data.room.PlanDatabase
import java.io.File
import java.time.LocalDate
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

    // 每个计划每天学过的词：filesDir/daily_lists/<计划名>/<yyyy-MM-dd>.txt，一行一词
    private fun dailyListDir(context: Context, planName: String) = File(File(context.filesDir, "daily_lists"), planName)

    /** 记下今天在该计划中学习的词（与已记下的合并）。 */
    fun saveTodaysList(context: Context, planName: String, words: List<String>) {
        val file = File(dailyListDir(context, planName).apply { mkdirs() }, "${LocalDate.now()}.txt")
        val old = if (file.exists()) file.readLines() else emptyList()
        file.writeText((old + words).distinct().joinToString("\n"))
    }

    /** 熟词不再出现在该计划今天的词表里。 */
    fun removeWordFromTodaysList(context: Context, planName: String, word: String) {
        val file = File(dailyListDir(context, planName), "${LocalDate.now()}.txt")
        if (file.exists()) file.writeText(file.readLines().filter { !it.equals(word, ignoreCase = true) }.joinToString("\n"))
    }

    /** 按日期（新到旧）的已学词表；planName 为 null 时合并所有计划。 */
    fun loadDailyLists(context: Context, planName: String?): List<Pair<String, List<String>>> {
        val dirs = planName?.let { listOf(dailyListDir(context, it)) }
            ?: File(context.filesDir, "daily_lists").listFiles()?.toList().orEmpty()
        return dirs.flatMap { it.listFiles()?.toList().orEmpty() }
            .groupBy { it.nameWithoutExtension }
            .map { (date, files) -> date to files.flatMap { f -> f.readLines().filter { it.isNotBlank() } }.distinct() }
            .filter { it.second.isNotEmpty() }
            .sortedByDescending { it.first }
    }
}
