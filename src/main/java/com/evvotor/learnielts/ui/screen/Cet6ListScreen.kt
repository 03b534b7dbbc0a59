/*
 * Shows the CET-6 test list. The manifest is fetched once when the screen enters composition, and
 * a spinner stands in for the list while loading. Each card shows a label built by formatTestName,
 * and a click passes the raw file name to onTestClick.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.Cet6ViewModel
import com.evvotor.learnielts.viewmodel.Cet6ViewModelFactory

@Composable
fun Cet6ListScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onTestClick: (String) -> Unit
) {
    // The view model factory takes an Application, so the application context is cast to that
    // type.
    val context = LocalContext.current.applicationContext as Application
    // viewModel() returns the instance already scoped to the current owner, so the factory is used
    // only on first creation and recomposition keeps the same manifest state.
    val viewModel: Cet6ViewModel = viewModel(factory = Cet6ViewModelFactory(context, authViewModel))
    val testList by viewModel.testManifest.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // The Unit key runs the fetch once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.fetchTestManifest()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("CET-6 真题列表") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // While loading, the whole list is replaced, so cached items are not shown alongside
            // the spinner.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Items are raw file names; only the label is reformatted, and the click
                    // callback receives the name unchanged.
                    items(testList) { fileName ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onTestClick(fileName) },
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            Text(
                                text = formatTestName(fileName),
                                modifier = Modifier.padding(16.dp),
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a label from a dash-separated name, for example "cet6-test-202306-2.json" becomes
 * "2023年06月 - 第2套". The first six characters of the third part give year and month. A non-numeric
 * fourth part leaves the set label empty. Names with fewer than four parts are returned unchanged,
 * suffix included.
 */
private fun formatTestName(fileName: String): String {
    val clean = fileName.removeSuffix(".json")
    val parts = clean.split("-")
    return if (parts.size >= 4) {
        val year = parts[2].substring(0, 4)
        val month = parts[2].substring(4, 6)
        val setNum = parts[3].toIntOrNull()?.let { "第${it}套" } ?: ""
        "${year}年${month}月 - $setNum"
    } else fileName
}
