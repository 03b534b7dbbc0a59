package com.evvotor.learnielts.ui.screen.common

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.utils.FileHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 单词日历：列出各日期分配的新词（SCHEDULED_PLAN 为 planName 计划的，LEARNED_WORDS 为所有计划的），
 * 选中日期后“开始”把这些日期的单词交给 onWordsSelected。isPlanMode 时可多选日期。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateWordPickerScreen(
    context: Context,
    title: String,
    isPlanMode: Boolean,
    source: WordPlanSource,
    planName: String?,
    onWordsSelected: (List<String>) -> Unit,
    onBack: () -> Unit
) {
    val wordsByDate by produceState<Map<String, List<String>>?>(null, source, planName) {
        value = withContext(Dispatchers.IO) {
            when (source) {
                WordPlanSource.SCHEDULED_PLAN -> planName?.let { FileHelper.loadPlanWordsByDate(context, it) }.orEmpty()
                WordPlanSource.LEARNED_WORDS -> FileHelper.loadAllPlans(context)
                    .flatMap { FileHelper.loadPlanWordsByDate(context, it.planName).entries }
                    .groupBy({ it.key }, { it.value }).mapValues { (_, lists) -> lists.flatten().distinct() }
                    .toSortedMap()
            }
        }
    }
    val selectedDates = remember { mutableStateListOf<String>() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = backNavigationIcon) }
            )
        }
    ) { paddingValues ->
        Column(Modifier.fillMaxSize().padding(paddingValues).padding(16.dp)) {
            val byDate = wordsByDate
            if (byDate != null && byDate.isEmpty()) {
                Text("暂无单词记录")
            } else if (byDate != null) {
                // 最近的日期在前
                LazyColumn(Modifier.weight(1f)) {
                    items(byDate.keys.reversed()) { date ->
                        with(DateWordPickerDateItem(selectedDates, date, isPlanMode, byDate.getValue(date))) { invoke() }
                    }
                }
                Button(
                    onClick = { onWordsSelected(selectedDates.sorted().flatMap { byDate.getValue(it) }.distinct()) },
                    enabled = selectedDates.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    content = startButtonContent
                )
            }
        }
    }
}
