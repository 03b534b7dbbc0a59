/*
 * Shows the list of NPEE mock tests and hands the chosen entry to the caller. The screen builds
 * its NpeeViewModel through a factory that receives the Application and the shared AuthViewModel.
 * It starts fetchTestManifest once, then draws from two state flows: a spinner while isLoading is
 * true, otherwise one card per manifest entry. Tapping a card passes the raw entry name on, while
 * the card itself shows the name without a ".json" suffix.
 */
package com.evvotor.learnielts.ui.screen.npee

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
import com.evvotor.learnielts.viewmodel.NpeeViewModel
import com.evvotor.learnielts.viewmodel.NpeeViewModelFactory

/**
 * Navigation stays with the caller; onTestClick receives the manifest string exactly as stored,
 * suffix included.
 */
@Composable
fun NpeeListScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onTestClick: (String) -> Unit
) {
    // 1. 获取 Context 和 Application 实例
    val context = LocalContext.current
    // applicationContext is cast so the factory gets the process-wide Application instead of the
    // screen's own Context.
    val application = context.applicationContext as Application

    // 2. 手动构造工厂
    val factory = NpeeViewModelFactory(application, authViewModel)

    // 3. 使用 viewModel(factory = ...) 将工厂传给系统
    val npeeViewModel: NpeeViewModel = viewModel(factory = factory)

    // collectAsState recomposes the screen whenever the manifest flow emits a new list.
    val testList by npeeViewModel.testManifest.collectAsState()
    val isLoading by npeeViewModel.isLoading.collectAsState()

    // The Unit key runs the fetch when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { npeeViewModel.fetchTestManifest() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("NPEE 模拟考试") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // During loading the list is hidden completely, even if an earlier fetch already
            // filled it.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // An empty manifest renders no cards and no placeholder text.
                    items(testList) { testName ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onTestClick(testName) },
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                        ) {
                            Text(text = formatTestName(testName), modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only one trailing ".json" is removed, so "mock1.json" shows as "mock1" and names without the
 * suffix stay unchanged.
 */
private fun formatTestName(fileName: String) = fileName.removeSuffix(".json")
