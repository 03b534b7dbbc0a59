/*
 * Lets the user pick a word list to pair with an already chosen music item, then passes both to
 * onSourceSelected. Word sources come from two places: each study plan's daily-session new words,
 * fetched through AuthViewModel, and named custom lists read through WordFlashListManager.
 * Long-pressing a custom list opens an action dialog to register it permanently, edit it or delete
 * it. Creating and editing share EditWordListDialog, which turns free text into a word list. Local
 * flags decide which dialog shows, and a version counter forces remembered word lists to reload
 * after a save.
 */
package com.evvotor.learnielts.ui.screen

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.utils.WordFlashListManager
import com.evvotor.learnielts.viewmodel.AuthViewModel

/**
 * Plan cards and custom-list cards both end in onSourceSelected with the music item passed in
 * unchanged. Only custom lists react to a long press.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WordFlashWordSourceScreen(
    authViewModel: AuthViewModel,
    selectedMusic: WordFlashMusicItem,
    onBack: () -> Unit,
    onSourceSelected: (WordFlashMusicItem, List<String>) -> Unit
) {
    val plans by authViewModel.plans.collectAsState()
    // Looked up by plan serverId below, so it only fills in for plans that were fetched in the
    // effect keyed on plans.
    val dailySessions by authViewModel.dailySessions.collectAsState()
    val context = LocalContext.current
    
    // Holds list names only; each card reads its own words from storage.
    var customWordLists by remember { mutableStateOf(emptyList<String>()) }
    // Bumped after every save so the per-card remember below recomputes. Without it, editing a
    // list but keeping its name would leave the old words and count cached.
    var customListsVersion by remember { mutableStateOf(0) }
    var showEditDialog by remember { mutableStateOf(false) }
    // A null value puts the edit dialog in create mode with empty fields; a name pre-fills it with
    // that list's stored words.
    var listToEdit by remember { mutableStateOf<String?>(null) }
    // Kept separate from listToEdit so the action dialog can hand its target to the edit dialog
    // through listToEdit.
    var listForMenu by remember { mutableStateOf<String?>(null) }
    var showActionMenu by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition: it asks the view model to load plans and reads
    // stored custom list names synchronously.
    LaunchedEffect(Unit) {
        authViewModel.loadPlans()
        customWordLists = WordFlashListManager.getAllCustomLists(context)
    }

    // Runs again whenever the plans value changes. Plans without a serverId get no fetch and keep
    // showing 0 words.
    LaunchedEffect(plans) {
        plans.forEach { plan ->
            plan.serverId?.let { authViewModel.fetchDailySessionForPlan(it) }
        }
    }

    Scaffold(
        topBar = { 
            TopAppBar(
                title = { Text("选择单词源") },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } }
            ) 
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { 
                listToEdit = null
                showEditDialog = true 
            }) { Icon(Icons.Default.Add, contentDescription = "创建列表") }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Adds one item per plan inside the LazyColumn builder, in plan order, ahead of the
            // custom lists.
            plans.forEach { planInfo ->
                val title = planInfo.planName
                // This is null until the session arrives or when the plan has no serverId. The
                // card then shows 0 and a click sends an empty list.
                val session = planInfo.serverId?.let { dailySessions[it] }
                val count = session?.newWords?.size ?: 0
                
                item {
                    WordSourceCard(
                        title = "$title 今日新词",
                        wordCount = count,
                        onClick = {
                            onSourceSelected(selectedMusic, session?.newWords ?: emptyList())
                        }
                    )
                }
            }

            // The header and its section appear only when at least one custom list exists.
            if (customWordLists.isNotEmpty()) {
                item { Text("自定义单词列表", style = MaterialTheme.typography.titleSmall, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
                items(customWordLists) { listName ->
                    val words = remember(listName, customListsVersion) {
                        WordFlashListManager.getWordsForList(context, listName) ?: emptyList()
                    }
                    WordSourceCard(
                        title = listName,
                        wordCount = words.size,
                        onClick = {
                            onSourceSelected(selectedMusic, words)
                        },
                        onLongClick = {
                            listForMenu = listName
                            showActionMenu = true
                        }
                    )
                }
            }
        }
    }

    // The FAB opens this dialog with listToEdit null, so it creates a list. The action menu sets
    // listToEdit, so it edits that list.
    if (showEditDialog) {
        EditWordListDialog(
            initialListName = listToEdit,
            initialWords = listToEdit?.let { WordFlashListManager.getWordsForList(context, it) } ?: emptyList(),
            onDismiss = { showEditDialog = false },
            onSave = { name, words ->
                if (listToEdit != null && listToEdit != name) WordFlashListManager.deleteWordList(context, listToEdit!!)
                WordFlashListManager.saveWordList(context, name, words)
                customWordLists = WordFlashListManager.getAllCustomLists(context)
                customListsVersion++
                showEditDialog = false
            }
        )
    }

    // Both flags are needed. The `!!` uses below rely on listForMenu being non-null while this
    // dialog is open.
    if (showActionMenu && listForMenu != null) {
        AlertDialog(
            onDismissRequest = { showActionMenu = false },
            title = { Text(listForMenu!!) },
            text = {
                Column {
                    ListItem(
                        headlineContent = { Text("固化到备用清单") },
                        modifier = Modifier.clickable {
                            // Registers the list and then closes the menu, but leaves the visible
                            // custom lists unchanged.
                            WordFlashListManager.addListToPermanentRegistry(context, listForMenu!!)
                            Toast.makeText(context, "已固化: ${listForMenu!!}", Toast.LENGTH_SHORT).show()
                            showActionMenu = false
                        }
                    )
                    ListItem(
                        headlineContent = { Text("编辑单词列表") },
                        modifier = Modifier.clickable {
                            // The action dialog is swapped for the edit dialog, which opens in
                            // edit mode with this list's stored words pre-filled.
                            listToEdit = listForMenu
                            showEditDialog = true
                            showActionMenu = false
                        }
                    )
                    ListItem(
                        headlineContent = { Text("删除列表") },
                        modifier = Modifier.clickable {
                            // Afterwards the names are reloaded so the card disappears. The
                            // version is not bumped because the deleted list's remembered words
                            // are no longer used.
                            WordFlashListManager.deleteWordList(context, listForMenu!!)
                            Toast.makeText(context, "已删除: ${listForMenu!!}", Toast.LENGTH_SHORT).show()
                            customWordLists = WordFlashListManager.getAllCustomLists(context)
                            showActionMenu = false
                        }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showActionMenu = false }) { Text("取消") }
            }
        )
    }
}

/**
 * Shows a title and a word count. A null onLongClick, which is the default used by plan cards,
 * means a long press does nothing.
 */
@Composable
private fun WordSourceCard(
    title: String,
    wordCount: Int,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(
                text = "$wordCount 词", 
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Field state starts from the parameters and is only remembered while the dialog stays in
 * composition. The caller removes the dialog on close, so each opening starts fresh.
 */
@Composable
fun EditWordListDialog(
    initialListName: String?,
    initialWords: List<String>,
    onDismiss: () -> Unit,
    onSave: (String, List<String>) -> Unit
) {
    var name by remember { mutableStateOf(initialListName ?: "") }
    // One word per line, so text split by the Save parser returns the same words.
    var wordsText by remember { mutableStateOf(initialWords.joinToString("\n")) }

    // On Save, the name is trimmed before it reaches onSave, so " trip " and "trip" name the same
    // list.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initialListName == null) "创建单词本" else "编辑单词本") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("列表名称") },
                    singleLine = true
                )
                // On Save, this text is split on runs of whitespace or commas, lowercased,
                // stripped of blanks and de-duplicated. For example, "Apple, banana\n apple"
                // becomes [apple, banana]. Text made only of commas still enables Save and
                // produces an empty list.
                OutlinedTextField(
                    value = wordsText,
                    onValueChange = { wordsText = it },
                    label = { Text("单词列表 (每行一个，或用空格/逗号分隔)") },
                    modifier = Modifier.height(200.dp)
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val wordsList = wordsText
                        .split(Regex("[\\s,]+"))
                        .map { it.trim().lowercase() }
                        .filter { it.isNotBlank() }
                        .distinct()
                    onSave(name.trim(), wordsList)
                },
                enabled = name.isNotBlank() && wordsText.isNotBlank()
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
