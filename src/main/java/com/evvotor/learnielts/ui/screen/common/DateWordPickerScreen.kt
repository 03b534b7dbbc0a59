/*
 * Loads the per-day word lists from FileHelper, lets the user pick dates and passes the combined
 * words of the picked dates to the start callback. The many alias parameters are reduced at the
 * top to a multi-select flag, a key, an optional plan and the start and back callbacks. The
 * selected dates live in a snapshot list that is rebuilt whenever the plan changes.
 */
package com.evvotor.learnielts.ui.screen.common

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.utils.FileHelper

/**
 * 按日期选择已学单词（FileHelper 记下的每日词表），选中日期的单词交给开始回调。
 * 各调用处给参数起了不同的名字：第 3 个（interactive/requireMastered/isPlanMode/includeJapanese/
 * multiSelect/showDate）允许多选日期；第 5 个（planKey/initialDay/planName/planId/initialWord/
 * reviewQuery）在 SCHEDULED_PLAN 时是计划名，与某日期相同时预选该日；开始回调与返回回调同理。
 */
@Composable
fun DateWordPickerScreen(
    context: Context,
    title: String,
    interactive: Boolean = false,
    source: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    planKey: String? = null,
    onStartTest: ((List<String>) -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    requireMastered: Boolean = false,
    isPlanMode: Boolean = false,
    includeJapanese: Boolean = false,
    multiSelect: Boolean = false,
    showDate: Boolean = false,
    mode: WordPlanSource? = null,
    initialDay: String? = null,
    planName: String? = null,
    planId: String? = null,
    initialWord: String? = null,
    reviewQuery: String? = null,
    onStart: ((List<String>) -> Unit)? = null,
    onSubmit: ((List<String>) -> Unit)? = null,
    onWordsSelected: ((List<String>) -> Unit)? = null,
    onConfirm: ((List<String>) -> Unit)? = null,
    onCancel: (() -> Unit)? = null
) {
    // Single-select applies only when all six flags are false.
    val allowMultiSelect = interactive || requireMastered || isPlanMode || includeJapanese || multiSelect || showDate
    // The first non-null alias wins. For example, with planKey null and initialDay "d1", the key
    // is "d1".
    val key = planKey ?: initialDay ?: planName ?: planId ?: initialWord ?: reviewQuery
    // mode overrides source, and for any other source loadDailyLists receives a null plan.
    val plan = if ((mode ?: source) == WordPlanSource.SCHEDULED_PLAN) key else null
    // When every alias is null, the start button still enables but does nothing.
    val startCallback = onStartTest ?: onStart ?: onSubmit ?: onWordsSelected ?: onConfirm
    val back = onBack ?: onCancel
    // Loaded once per plan value during composition. Each entry's first value is a date and its
    // second is that date's words.
    val lists = remember(plan) { FileHelper.loadDailyLists(context, plan) }
    // Preselection compares against key even outside plan mode, so an initialDay that matches a
    // date is selected at start.
    val selectedDates = remember(plan) {
        mutableStateListOf<String>().apply { lists.firstOrNull { it.first == key }?.let { add(it.first) } }
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no back callback, no back button is drawn.
            if (back != null) IconButton(onClick = back, content = backNavigationIcon)
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        if (lists.isEmpty()) Text("暂无已学单词", Modifier.padding(vertical = 16.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Dates serve as lazy keys, so each date may appear only once.
            items(lists, key = { it.first }) { (date, words) ->
                val selected = date in selectedDates
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // selected was read before clearing. In single-select mode, tapping the
                        // selected date clears it and then removes it, leaving none. Tapping
                        // another date clears the list and then adds that date.
                        if (!allowMultiSelect) selectedDates.clear()
                        if (selected) selectedDates -= date else selectedDates += date
                    }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onCheckedChange is null, so taps on the checkbox fall through to the row's
                    // clickable.
                    if (allowMultiSelect) Checkbox(checked = selected, onCheckedChange = null)
                    Text("$date（${words.size}词）")
                }
            }
        }
        // Words are gathered in list order, and distinct keeps the first occurrence. For example,
        // dates A [x, y] and B [y, z] give [x, y, z].
        Button(
            onClick = {
                startCallback?.invoke(lists.filter { it.first in selectedDates }.flatMap { it.second }.distinct())
            },
            enabled = selectedDates.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            content = startButtonContent
        )
    }
}
