/*
 * Renders word suggestions as a tappable list under a search field. Tapping a row writes the word
 * into the input, looks up its definition through the view model, opens the definition sheet, and
 * empties and hides the dropdown. All state belongs to the caller and is passed in as snapshot
 * holders, so the caller recomposes from these writes.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.ui.theme.SavanaSecondaryText
import com.evvotor.learnielts.ui.theme.SavanaText
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

@Composable
internal fun DictionarySearchBarContent(
    suggestions: SnapshotStateList<Pair<String, String>>,
    viewModel: DictionaryViewModel,
    focusManager: FocusManager,
    showDropdown: MutableState<Boolean>,
    input: MutableState<String>,
    definition: MutableState<String>,
    showDefinitionSheet: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        // Each pair is read as (word, meaning), giving one row per entry; an empty list leaves
        // only the padded empty column.
        for ((word, meaning) in suggestions) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clickable {
                        // Pick the suggestion: show its definition and close the dropdown
                        input.value = word
                        // A null lookup falls back to a fixed placeholder text, so the sheet opens
                        // with some text.
                        definition.value = viewModel.getDefinition(word) ?: "（未找到释义）"
                        showDefinitionSheet.value = true
                        // Clearing the shared list removes every row on the next recomposition,
                        // not just the tapped one.
                        suggestions.clear()
                        showDropdown.value = false
                        focusManager.clearFocus()
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Text(word, color = SavanaText, style = MaterialTheme.typography.titleMedium)
                Text(meaning, color = SavanaSecondaryText, style = MaterialTheme.typography.bodySmall)
            }
            // A divider follows every row, including the last.
            Divider(color = Color.Gray.copy(alpha = 0.1f))
        }
    }
}
