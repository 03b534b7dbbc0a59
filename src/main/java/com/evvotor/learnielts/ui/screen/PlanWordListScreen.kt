/*
 * A two-step screen for browsing a plan's words: first a date picker, then a list of the words
 * picked for that date. Which step shows depends only on `selectedWords`. While it is null, the
 * date picker is shown; once the picker hands back a list, the word list replaces it. Back in the
 * list returns to the picker, and only back in the picker leaves the screen through `onBack`.
 * Tapping a word looks up its definition and opens a popup.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.R
import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.ui.showDefinitionPopup
import com.evvotor.learnielts.utils.RelatedWordsManager
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanWordListScreen(
    context: Context,
    viewModel: DictionaryViewModel,
    authViewModel: AuthViewModel,
    planName: String,
    onBack: () -> Unit
) {
    // Null means nothing has been picked yet; any list, even an empty one, switches to the list
    // view. It is kept with `remember`, so it lasts across recompositions.
    var selectedWords by remember { mutableStateOf<List<String>?>(null) }

    if (selectedWords == null) {
        // The picker runs in plan mode with the scheduled-plan source for this plan. Its selection
        // callback stores the words, which causes recomposition into the list branch.
        DateWordPickerScreen(
            context = context,
            title = "选择 '$planName' 的日期",
            isPlanMode = true,
            source = WordPlanSource.SCHEDULED_PLAN,
            planName = planName,
            onWordsSelected = { selectedWords = it },
            onBack = onBack
        )
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(id = R.string.btn_word_list)) },
                    navigationIcon = {
                        IconButton(onClick = { selectedWords = null }) { // 返回到日期选择
                            Icon(Icons.Default.ArrowBack, "Back")
                        }
                    }
                )
            }
        ) { paddingValues ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(16.dp)
            ) {
                // `selectedWords` is a delegated var, so the compiler cannot smart-cast it to
                // non-null here even inside the else branch, and the fallback is needed.
                val words = selectedWords ?: emptyList()
                // An empty list still shows the list view, with a no-words message instead of
                // rows.
                if (words.isEmpty()) {
                    item {
                        Text(
                            stringResource(id = R.string.msg_no_saved_words),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                } else {
                    items(words) { word ->
                        Text(
                            text = word,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The row shows the tapped word, but the lookup and the popup
                                    // use the source word it maps to.
                                    val realWord = RelatedWordsManager.getRealSourceWord(word, context)
                                    val cleanDef = viewModel.getDefinition(realWord)
                                    // When no definition is found, the tap does nothing.
                                    if (cleanDef != null) showDefinitionPopup(context, realWord, cleanDef, viewModel, authViewModel)
                                }
                                .padding(8.dp)
                        )
                        // A divider follows every row, including the last one.
                        Divider()
                    }
                }
            }
        }
    }
}
