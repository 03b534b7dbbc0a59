/*
 * Drives plan creation from asset word lists. Category names, and each category's available plan
 * files, are computed once and remembered. Screen state lives in remembered MutableState holders,
 * which are shared with LearningPlanContent and LearningPlanScreenButton. Two dialogs sit over the
 * scaffold. The confirm button helper receives the inputs together with the dialog, conflict and
 * selection flags.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.viewmodel.AuthViewModel

/**
 * 创建学习计划：先选分类，再选词表，在弹窗里填计划名称和每日新词数。返回键先回到分类列表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LearningPlanScreen(context: Context, authViewModel: AuthViewModel, onBack: () -> Unit) {
    // 词表分类即 assets/plans/ 下的目录（有的环境递归列出子路径，只取第一级）
    val planCategories = remember { context.assets.list("plans").orEmpty().map { it.substringBefore('/') }.distinct().sorted() }
    // Built once from planCategories by calling FileHelper.getAvailableDbPlans for each category.
    // It is not rebuilt while the screen stays in composition.
    val planMap = remember { planCategories.associateWith { FileHelper.getAvailableDbPlans(context, it) } }
    // These are plain MutableState holders rather than delegated vars, because the same objects
    // are passed into the content and button helpers, which read and write them.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    val selectedPlanName = remember { mutableStateOf<String?>(null) }
    val inputText = remember { mutableStateOf("") }
    val planNameInput = remember { mutableStateOf("") }
    val showDialog = remember { mutableStateOf(false) }
    val showNameConflictDialog = remember { mutableStateOf(false) }
    // Remembered without keys, so the content object keeps the holders and map from the first
    // composition.
    val content = remember {
        LearningPlanContent(planMap, planCategories, selectedCategory, selectedPlanName, inputText, planNameInput, showDialog)
    }
    // Shared by the system back handler and the toolbar arrow, so both behave alike. With a
    // category selected, only the second press reaches onBack.
    val back = { if (selectedCategory.value != null) selectedCategory.value = null else onBack() }
    BackHandler(onBack = back)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selectedCategory.value ?: "创建学习计划") },
                navigationIcon = { IconButton(onClick = back) { Icon(Icons.Default.ArrowBack, "返回") } }
            )
        }
    ) { paddingValues -> content(paddingValues) }

    // The title strips a .db suffix from the chosen file name; for example, words.db shows as
    // words.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text("新建计划：${selectedPlanName.value?.removeSuffix(".db")}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(planNameInput.value, { planNameInput.value = it }, label = { Text("计划名称") }, singleLine = true)
                    // The number keyboard is only a hint, and the field still holds free text, so
                    // any parsing happens where inputText is read.
                    OutlinedTextField(
                        inputText.value, { inputText.value = it }, label = { Text("每日新词数") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            },
            confirmButton = {
                LearningPlanScreenButton(
                    context, authViewModel, onBack, inputText, planNameInput,
                    showNameConflictDialog, selectedCategory, selectedPlanName, showDialog
                )
            },
            dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text("取消") } }
        )
    }
    // Controlled by its own flag, which is set outside this function. Dismissing it or pressing
    // confirm only clears that flag.
    if (showNameConflictDialog.value) {
        AlertDialog(
            onDismissRequest = { showNameConflictDialog.value = false },
            title = { Text("计划名称已存在") },
            text = { Text("请换一个计划名称") },
            confirmButton = { TextButton(onClick = { showNameConflictDialog.value = false }) { Text("确定") } }
        )
    }
}

// 分类卡片：分类名与箭头
@Composable
fun CategoryCardContent(category: String) {
    // The weight on the name pushes the chevron to the end of the row.
    Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(category, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = savanaText)
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = candyBlue)
    }
}
