/*
 * Renders a two-step import panel whose step is set by the caller-owned selectedSource state.
 * While it is null the panel lists the sources; once it is set, the panel shows a token field for
 * that source. List rows, typing and the bottom buttons all write to the same two MutableState
 * holders, so each change recomposes Content and the caller always sees the current choice and
 * token. The outlined button steps back or dismisses, and onImport fires with the chosen source
 * and typed token only from the second step.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.PeriodicalSource
import com.evvotor.learnielts.ui.theme.savanaMint

/**
 * Holds no state of its own. Because selectedSource and inputToken belong to the caller,
 * recreating this object keeps the current step and the typed text.
 */
class CandySourceSelectionContent(
    private val sources: List<PeriodicalSource>,
    private val selectedSource: androidx.compose.runtime.MutableState<PeriodicalSource?>,
    private val inputToken: androidx.compose.runtime.MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onImport: (PeriodicalSource, String) -> Unit
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a column-like
     * scope.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title follows the step: the first string shows while no source is chosen, and
            // the second once one is.
            Text(
                text = if (selectedSource.value == null) "选择刊源" else "身份验证",
                style = MaterialTheme.typography.titleLarge.copy(color = savanaText, fontWeight = FontWeight.Bold)
            )
            
            Spacer(modifier = Modifier.height(24.dp))

            // A null selection means step one. The list is capped at 240dp tall and scrolls when
            // its rows need more room.
            if (selectedSource.value == null) {
                // 刊源列表
                androidx.compose.foundation.lazy.LazyColumn(
                    modifier = Modifier.heightIn(max = 240.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each row gets the whole list, the shared selection state and its own index,
                    // so a row can set selectedSource and move the panel to step two.
                    items(sources.size) { CandySourceItemContent(sources, selectedSource)(this, it) }
                }
            } else {
                // Token 输入
                Text(
                    text = "正在连接: ${selectedSource.value!!.name}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = savanaSecondaryText
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Every keystroke goes straight into inputToken. Nothing trims it, so leading or
                // trailing spaces are kept as part of the token.
                OutlinedTextField(
                    value = inputToken.value,
                    onValueChange = { inputToken.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("粘贴 Token / Cookie") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = candyBlue,
                        unfocusedBorderColor = savanaSecondaryText.copy(alpha = 0.5f),
                        focusedLabelColor = candyBlue
                    )
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            // 底部按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Acts as Back in step two and as Cancel in step one.
                OutlinedButton(
                    onClick = {
                        if (selectedSource.value != null) {
                            // Clearing both values returns to the list with an empty field, so a
                            // token typed for one source is not carried over to another.
                            selectedSource.value = null
                            inputToken.value = ""
                        } else onDismiss()
                    },
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    border = BorderStroke(1.dp, savanaSecondaryText.copy(alpha = 0.3f)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = savanaSecondaryText)
                ) { CandySourceButtonContent(selectedSource)(this) }

                // The import button exists only in step two, which is what keeps the non-null
                // assertion in its click handler from failing.
                if (selectedSource.value != null) {
                    // Enabled as soon as the token has any character, so a single space is enough;
                    // onImport receives the text exactly as typed.
                    Button(
                        onClick = { onImport(selectedSource.value!!, inputToken.value) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = inputToken.value.isNotEmpty(),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = savanaMint,
                            disabledContainerColor = savanaMint.copy(alpha = 0.5f)
                        )
                    ) {
                        Text("立即导入")
                    }
                }
            }
        }
    }
}
