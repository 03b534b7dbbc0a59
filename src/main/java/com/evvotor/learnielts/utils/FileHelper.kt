/*
 * Keeps learning plans and their daily word lists as JSON files in filesDir, and copies bundled
 * word-list databases from assets into the database directory. The plan list is one JSON array,
 * rewritten whole on every change. Each plan also has a calendar file mapping ISO dates to that
 * day's words. generateTodayWordListFromPlan writes that calendar, and the other calls read it
 * back, merge into it or trim it.
 */
package com.evvotor.learnielts.utils

import android.content.Context
import android.util.Log
import com.evvotor.learnielts.data.model.PlanResponse
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.room.ExclusionWordEntity
import com.evvotor.learnielts.data.room.PlanDatabase
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// 本地计划与词表文件
object FileHelper {
    // 随应用打包的词表：assets/plans/<分类>/<词表>.db
    private const val PLAN_ASSETS = "plans"
    // 本地计划列表
    private const val PLANS_FILE = "learning_plans.json"
    private val gson = Gson()
    // 新建计划与首页本地补词可能同时生成今日词表，串行后只生成一份
    private val todayListLock = Mutex()

    /**
     * 计划词表的进度：(已排除/已学的词数, 词表总词数)，读自该计划的 .db 词表。
     */
    suspend fun calculateProgress(context: Context, planName: String, category: String, selectedPlan: String): Pair<Int, Int> =
        withContext(Dispatchers.IO) {
            // Example: with 3000 words and 2400 still returned as new, progress is (600, 3000).
            val dao = PlanDatabase.getInstance(context, selectedPlan).planWordDao()
            val total = dao.countAllWords()
            (total - dao.getNewWordsUsingJoin(total).size) to total
        }

    // 某分类下可选的词表文件名（如 "IELTS_Core.db"）
    fun getAvailableDbPlans(context: Context, category: String): List<String> =
        context.assets.list("$PLAN_ASSETS/$category").orEmpty().filter { it.endsWith(".db") }.sorted()

    // 听写调试：词表 → 待调试单词的 raw 资源名（res/raw，每行一词）
    val SPEECH_NO_DEBUG: Map<String, String> = mapOf("GRE_Core.db" to "GRE_Core_speech")

    fun loadAllPlans(context: Context): List<PlanInfo> {
        val file = File(context.filesDir, PLANS_FILE)
        if (!file.exists()) return emptyList()
        // An empty file parses to null and gives an empty list.
        return gson.fromJson(file.readText(), Array<PlanInfo>::class.java)?.toList().orEmpty()
    }

    private fun savePlans(context: Context, plans: List<PlanInfo>) {
        File(context.filesDir, PLANS_FILE).writeText(gson.toJson(plans))
    }

    // 新计划加入本地列表（同名计划被替换），并把它的词表放到数据库目录
    fun addPlanToCurrentList(context: Context, plan: PlanInfo) {
        copyPlanDbIfAbsent(context, plan.category, plan.selectedPlan)
        // A same-name plan is dropped and the new one appended, so a replaced plan moves to the
        // end of the list.
        savePlans(context, loadAllPlans(context).filterNot { it.planName == plan.planName } + plan)
    }

    // 删除本地计划及其按日期的词表；.db 词表可能被其他计划共用，保留
    fun deletePlan(context: Context, planName: String) {
        savePlans(context, loadAllPlans(context).filterNot { it.planName == planName })
        wordsFile(context, planName).delete()
    }

    // 服务器计划列表覆盖本地列表
    fun overwriteLocalPlansFromServer(context: Context, plans: List<PlanResponse>) {
        // Each server plan's filename is its .db name, copied from assets under its category when
        // not already present.
        plans.forEach { copyPlanDbIfAbsent(context, it.category, it.filename) }
        // Plans that exist only locally are not kept, since the file is rewritten from the server
        // list alone.
        savePlans(context, plans.map { PlanInfo(it.id, it.planName, it.category, it.filename, it.dailyCount) })
    }

    /**
     * 从计划词表中选出今日新词：排除已掌握、熟词、服务器上已有记录的词及本计划往日已分配的词，最多 dailyCount 个，
     * 并记入本地单词日历。今日已生成过则返回当日词表。
     */
    suspend fun generateTodayWordListFromPlan(context: Context, plan: PlanInfo, authViewModel: AuthViewModel): List<String> =
        withContext(Dispatchers.IO) { todayListLock.withLock {
            val today = LocalDate.now().toString()
            val byDate = loadPlanWordsByDate(context, plan.planName)
            // A list already stored for today is returned as is, even if words were removed from
            // it since, so repeat calls give the same answer.
            byDate[today]?.let { return@withLock it }
            val dao = PlanDatabase.getInstance(context, plan.selectedPlan).planWordDao()
            // A failed server call counts as no interacted words instead of failing the whole
            // generation; with no token this part is empty.
            val interacted = authViewModel.token.value?.let { token ->
                runCatching { ApiClient.authService.getAllInteractedWords("Bearer $token") }.getOrDefault(emptyList())
            }.orEmpty()
            // Adding every earlier day's words keeps a plan from handing out the same word on two
            // days.
            val exclude = authViewModel.fetchMasteredWords() + authViewModel._familiarWords.value + interacted + byDate.values.flatten()
            // The exclusion table is replaced, not merged, so this run's query sees exactly this
            // run's exclusion set.
            dao.clearExclusionWords()
            dao.insertExclusionWords(exclude.distinct().map { ExclusionWordEntity(it) })
            val words = dao.getNewWordsUsingJoin(plan.dailyCount)
            // An empty result is not stored, so the next call tries again instead of returning an
            // empty list all day.
            if (words.isNotEmpty()) wordsFile(context, plan.planName).writeText(gson.toJson(byDate + (today to words)))
            words
        } }

    // 单词日历：日期（yyyy-MM-dd）→ 当日分配的新词，按日期排序
    fun loadPlanWordsByDate(context: Context, planName: String): Map<String, List<String>> {
        val file = wordsFile(context, planName)
        if (!file.exists()) return emptyMap()
        val type = object : TypeToken<Map<String, List<String>>>() {}.type
        // ISO date strings sort in date order, so the sorted map runs from oldest to newest.
        return gson.fromJson<Map<String, List<String>>>(file.readText(), type).orEmpty().toSortedMap()
    }

    private fun wordsFile(context: Context, planName: String) =
        File(context.filesDir, "plan_words_${URLEncoder.encode(planName, "UTF-8")}.json")

    // 词表 .db 从 assets 复制到数据库目录，供 PlanDatabase 打开；没有该词表时 Room 建空库
    private fun copyPlanDbIfAbsent(context: Context, category: String, dbName: String) {
        val target = context.getDatabasePath(dbName)
        // An existing database is never overwritten, so a copy already in the database directory
        // wins over the asset.
        if (target.exists()) return
        try {
            target.parentFile?.mkdirs()
            context.assets.open("$PLAN_ASSETS/$category/$dbName").use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        } catch (e: Exception) {
            // A partly copied file is deleted so the exists check above does not keep it next
            // time.
            target.delete()
            Log.w("FileHelper", "没有词表: $category/$dbName", e)
        }
    }

    /** 记下今天在该计划中学习的词（与已记下的合并，存于单词日历）。 */
    fun saveTodaysList(context: Context, planName: String, words: List<String>) {
        val byDate = loadPlanWordsByDate(context, planName)
        val today = LocalDate.now().toString()
        wordsFile(context, planName).writeText(gson.toJson(byDate + (today to (byDate[today].orEmpty() + words).distinct())))
    }

    /** 熟词不再出现在该计划今天的词表里。 */
    fun removeWordFromTodaysList(context: Context, planName: String, word: String) {
        val byDate = loadPlanWordsByDate(context, planName)
        val today = LocalDate.now().toString()
        val list = byDate[today] ?: return
        // Matching ignores case, so removing Apple also removes apple.
        wordsFile(context, planName).writeText(gson.toJson(byDate + (today to list.filterNot { it.equals(word, ignoreCase = true) })))
    }

    /** 按日期（新到旧）的已学词表；planName 为 null 时合并所有计划。 */
    fun loadDailyLists(context: Context, planName: String?): List<Pair<String, List<String>>> =
        (planName?.let { listOf(it) } ?: loadAllPlans(context).map { it.planName })
            .flatMap { loadPlanWordsByDate(context, it).entries }
            .groupBy({ it.key }, { it.value })
            .map { (date, lists) -> date to lists.flatten().distinct() }
            .filter { it.second.isNotEmpty() }
            .sortedByDescending { it.first }
}
