/*
 * Shows a list of CET-4 past-paper files and reports which one the user taps. The screen gets a
 * Cet4ViewModel from a factory built with the application context and the given AuthViewModel. It
 * collects the view model's manifest and loading flows and asks it to fetch the manifest once when
 * the screen enters composition. It shows a spinner while loading, otherwise one card per file
 * name. Each card displays a label from formatTestName but passes the raw file name to
 * onTestClick.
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
import androidx.compose.material.icons.filled.ArrowBack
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
import com.evvotor.learnielts.viewmodel.Cet4ViewModel
import com.evvotor.learnielts.viewmodel.Cet4ViewModelFactory

@Composable
fun Cet4ListScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onTestClick: (String) -> Unit
) {
    val context = LocalContext.current
    // A new factory is built on every recomposition, but viewModel() returns the instance already
    // held by the current ViewModelStoreOwner, so the factory is only used the first time.
    val factory = Cet4ViewModelFactory(context.applicationContext as Application, authViewModel)
    val viewModel: Cet4ViewModel = viewModel(factory = factory)
    
    val testList by viewModel.testManifest.collectAsState()
    val loading by viewModel.isLoading.collectAsState()

    // Keyed on Unit, so the fetch runs once per entry into composition, not on recomposition;
    // leaving and returning to the screen fetches again.
    LaunchedEffect(Unit) {
        viewModel.fetchTestManifest()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("四级真题") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The whole list is hidden while loading, even if an earlier manifest is already held.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each item is a file-name string, so the lambda value is what onTestClick
                    // receives unformatted.
                    items(testList) { testFile ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onTestClick(testFile) },
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            Text(
                                text = formatTestName(testFile),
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

private fun formatTestName(fileName: String): String {
    // The third dash-separated part starts with yyyyMM, the fourth is the set number
    val cleanName = fileName.removeSuffix(".json")
    val parts = cleanName.split("-")
    if (parts.size >= 4) {
        // For "x-y-202306-1.json", parts[2] is "202306" and the label is "2023年06月 - 第1套". If the
        // fourth part is not an integer, the set suffix is empty, giving "2023年06月 - ".
        return "${parts[2].substring(0,4)}年${parts[2].substring(4,6)}月 - ${parts[3].toIntOrNull()?.let { "第${it}套" } ?: ""}"
    }
    // Names with fewer than four dash parts are shown unchanged, including any ".json" suffix.
    return fileName
}
