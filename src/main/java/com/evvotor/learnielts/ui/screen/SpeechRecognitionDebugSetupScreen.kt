/*
 * Shows a two-level picker: a list of categories, then one button per plan for the chosen
 * category. Plans for every category are looked up once when the screen first composes, and the
 * debugged-word list loads on the IO dispatcher. For each plan a raw text resource is read into a
 * list of words. That list sets the button's colour and is passed to onStartDebug. The back arrow
 * first returns from the plan list to the category list, and only calls onBack when no category is
 * selected.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.ui.theme.Purple40
import com.evvotor.learnielts.ui.theme.Purple80
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * onStartDebug gets the category, the plan name and the same word list twice, as both speechSets
 * and testRange.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeechRecognitionDebugSetupScreen(
    onBack: () -> Unit,
    onStartDebug: (book: String, plan: String, speechSets: List<String>, testRange: List<String>) -> Unit,
    viewModel: DictionaryViewModel
) {
    val context = LocalContext.current

    // Each string is a row label, the key given to FileHelper.getAvailableDbPlans, and the book
    // argument of onStartDebug.
    val categories = listOf(
        "新课标",
        "考研",
        "四六级",
        "雅思",
        "高考",
        "GRE",
        "托福",
        "英专",
        "测试"
    )

    // Null shows the category list, and any value shows that category's plans; the back arrow
    // resets it to null before it ever calls onBack.
    var selectedCategory by remember { mutableStateOf<String?>(null) }

    // Starts as an empty list so the buttons draw at once; when the IO load finishes, the new
    // value recomposes the list and may recolour buttons.
    val debuggedWords by produceState(initialValue = emptyList<String>(), context) {
        withContext(Dispatchers.IO) {
            value = loadDebuggedWords(context)
        }
    }

    // Pre-compute plans for all categories
    val plansByCategory = remember {
        // The remember has no keys, so this runs once, on the main thread during first
        // composition, for all nine categories, including ones never opened.
        categories.associateWith { cat ->
            FileHelper.getAvailableDbPlans(context, cat)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (selectedCategory == null) Text("听写调试设置") else Text("听写调试设置 - $selectedCategory")
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (selectedCategory != null) selectedCategory = null else onBack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            if (selectedCategory == null) {
                LazyColumn(contentPadding = PaddingValues(16.dp)) {
                    items(categories) { cat ->
                        Text(
                            text = cat,
                            style = MaterialTheme.typography.titleLarge,
                            color = Purple80,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedCategory = cat }
                                .padding(vertical = 8.dp, horizontal = 4.dp)
                        )
                    }
                }
            } else {
                // A category missing from the map gives an empty list, so no buttons are shown.
                val plans = plansByCategory[selectedCategory].orEmpty()
                LazyColumn(contentPadding = PaddingValues(16.dp)) {
                    items(plans) { plan ->
                        // Compute speech list for this plan
                        val speechFileName = FileHelper.SPEECH_NO_DEBUG[plan]
                        // Plans absent from SPEECH_NO_DEBUG, or mapped to an empty name, get an
                        // empty list and a gray button.
                        val speechList = if (!speechFileName.isNullOrEmpty()) {
                            // The resource is read again for each plan item whenever that item
                            // composes. The filter tests the untrimmed line, so "  apple" is
                            // dropped because it starts with a space, while "apple " is kept as
                            // "apple". useLines closes the reader.
                            val lines = context.resources.openRawResource(
                                context.resources.getIdentifier(
                                    speechFileName.lowercase(),
                                    "raw",
                                    context.packageName
                                )
                            ).bufferedReader().useLines { seq -> 
                                seq.filter { it.isNotBlank() && it.firstOrNull()?.isLetter() == true }
                                   .map { it.trim() }.toList() 
                            }
                            lines
                        } else {
                            emptyList()
                        }

                        // The match ignores case, so a debugged "Apple" marks a plan holding
                        // "apple".
                        val hasDebugged = speechList.any { debuggedWords.any { d -> d.equals(it, ignoreCase = true) } }
                        // An empty list gives light gray even before the debugged check; otherwise
                        // any debugged word gives light orange, and none gives Purple40.
                        val bgColor = if (speechList.isEmpty()) {
                            Color.LightGray
                        } else if (hasDebugged) {
                            Color(254, 228, 186)
                        } else {
                            Purple40
                        }

                        // orEmpty is there because the state is read again when clicked; in this
                        // branch it is non-null.
                        Button(
                            onClick = { onStartDebug(selectedCategory.orEmpty(), plan, speechList, speechList) },
                            colors = ButtonDefaults.buttonColors(containerColor = bgColor),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                        ) {
                            Text(plan)
                        }
                    }
                }
            }
        }
    }
}
