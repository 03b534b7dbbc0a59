/*
 * Shows the periodical shelf and drives three overlays from remembered flags: a bottom menu, a
 * source-import dialog and a delete confirmation. The view model is created once with the auth
 * view model, and loadData runs when the screen enters composition. The collected list, loading
 * and profile states feed the body built by PeriodicalsListScreenBody, which also receives
 * showSourceDialog and itemToDelete and so can open the import dialog or the confirmation. The
 * menu sheet's button asks for the available sources and opens the import dialog; a successful
 * import closes it, while a failure only shows a toast.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.PeriodicalSource
import com.evvotor.learnielts.data.model.RemotePeriodicalItem
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.PeriodicalViewModel

// 书架顶栏图标的颜色
internal val ScreenTextColor = savanaText

/**
 * 期刊书架：导入刊源（选刊源、填 Token，服务器验证后下载清单），下载各期，已下载的一期交给 onIssueClick（.sava 路径）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeriodicalsListScreen(authViewModel: AuthViewModel, onBack: () -> Unit, onIssueClick: (String) -> Unit) {
    val context = LocalContext.current
    // The initializer only runs when no PeriodicalViewModel is stored for the current owner yet.
    // On later recompositions the stored instance is returned and the captured authViewModel is
    // not used again.
    val periodicalViewModel = viewModel<PeriodicalViewModel>(initializer = {
        PeriodicalViewModel(context.applicationContext as Application, authViewModel)
    })
    val mergedList = periodicalViewModel.periodicalList.collectAsState()
    val isLoading = periodicalViewModel.isLoading.collectAsState()
    val sources = periodicalViewModel.availableSources.collectAsState()
    val userProfile = authViewModel.profile.collectAsState()
    // These flags and inputs are remembered across recompositions but start over each time the
    // screen enters composition.
    val showSourceDialog = remember { mutableStateOf(false) }
    val showMenuSheet = remember { mutableStateOf(false) }
    val itemToDelete = remember { mutableStateOf<RemotePeriodicalItem?>(null) }
    val selectedSource = remember { mutableStateOf<PeriodicalSource?>(null) }
    val inputToken = remember { mutableStateOf("") }

    // Keyed on Unit, so loadData runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { periodicalViewModel.loadData() }
    BackHandler(onBack = onBack)

    // Built before the Scaffold and invoked with the Scaffold's inner padding, so the content sits
    // below the top bar.
    val body = PeriodicalsListScreenBody(mergedList, periodicalViewModel, userProfile, context, onIssueClick, isLoading, showSourceDialog, itemToDelete)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("期刊书架", color = ScreenTextColor) },
                navigationIcon = { PeriodicalsListBackIcon(onBack)() },
                actions = { PeriodicalsListMenuAction(showMenuSheet)(this) },
            )
        },
    ) { padding -> body(padding) }

    // 菜单：再导入一个刊源
    if (showMenuSheet.value) {
        ModalBottomSheet(onDismissRequest = { showMenuSheet.value = false }) {
            // The sheet is hidden, the source list is requested, and the dialog opens at once. The
            // dialog shows whatever sources holds until the fetch updates it.
            TextButton(
                onClick = {
                    showMenuSheet.value = false
                    periodicalViewModel.fetchAvailableSources()
                    showSourceDialog.value = true
                },
                modifier = Modifier.padding(16.dp),
            ) { sourceButtonLabel() }
        }
    }

    if (showSourceDialog.value) {
        // One reset serves dismissal, the dialog content and the import's success callback, so
        // every way out also drops the chosen source and typed token.
        val close = {
            showSourceDialog.value = false
            selectedSource.value = null
            inputToken.value = ""
        }
        // usePlatformDefaultWidth = false removes the platform's width limit, so the Surface's
        // 24.dp padding sets the gap to the screen edges.
        Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(shape = RoundedCornerShape(24.dp), modifier = Modifier.padding(24.dp)) {
                androidx.compose.foundation.layout.Column {
                    // On error the message is toasted and the dialog stays open with the chosen
                    // source and token kept, so the user can correct them and retry.
                    with(CandySourceSelectionContent(sources.value, selectedSource, inputToken, close) { source, token ->
                        periodicalViewModel.importSource(source, token, onSuccess = close, onError = { message ->
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        })
                    }) { Content() }
                }
            }
        }
    }

    // 长按已下载的一期：确认后删除 .sava 与密钥文件
    itemToDelete.value?.let { item ->
        AlertDialog(
            onDismissRequest = { itemToDelete.value = null },
            title = { Text("删除下载") },
            text = { Text("删除已下载的《${item.publicationName}》（${item.publicationDate}）？") },
            confirmButton = {
                TextButton(onClick = {
                    periodicalViewModel.deleteItem(item)
                    itemToDelete.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { itemToDelete.value = null }) { Text("取消") } },
        )
    }
}

// 导入刊源按钮的内容
@Composable
internal fun RowScope.sourceButtonLabel() {
    // No content description, because the text beside the icon already labels the button.
    Icon(Icons.Default.Add, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("导入刊源")
}
