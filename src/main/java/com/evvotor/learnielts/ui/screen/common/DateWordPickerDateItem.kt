/*
 * Renders one date row in a lazy list, showing the date with its word count and editing a
 * selection list owned by the caller. Every row built on the same SnapshotStateList reads and
 * writes one shared selection, so Compose recomposes the rows whenever it changes. In multi-select
 * mode the row toggles its date in or out and shows a checkbox. In single-select mode a tap
 * replaces the whole selection with this date.
 */
package com.evvotor.learnielts.ui.screen.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DateWordPickerDateItem(
    private val selectedDates: SnapshotStateList<String>,
    private val date: String,
    private val allowMultiSelect: Boolean,
    private val words: List<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Membership is read during composition, so the checkbox follows the shared list.
        val selected = selectedDates.contains(date)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .let { mod ->
                        if (allowMultiSelect) {
                            mod.toggleable(
                                value = selected,
                                onValueChange = { checked ->
                                    if (checked) {
                                        // toggleable passes the negation of selected, so this adds
                                        // only when the date is absent.
                                        selectedDates += date
                                    } else {
                                        selectedDates -= date
                                    }
                                },
                            )
                        } else {
                            mod.clickable {
                                // Clearing first leaves exactly one entry: with [a, b] selected,
                                // tapping c gives [c].
                                selectedDates.clear()
                                selectedDates += date
                            }
                        }
                    },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (allowMultiSelect) {
                // A null onCheckedChange makes the checkbox display-only, so the row's toggleable
                // handles every click.
                Checkbox(checked = selected, onCheckedChange = null)
                Spacer(Modifier.width(8.dp))
            }
            // A list of 12 words renders as the date followed by （12词）.
            Text(text = "$date（${words.size}词）")
        }
    }
}
