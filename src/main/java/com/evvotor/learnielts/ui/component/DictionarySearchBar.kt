package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

/**
 * 首页顶栏：菜单按钮（打开抽屉）、查词输入框、通知按钮。查词释义由词典功能接入。
 */
@Composable
fun DictionarySearchBar(
    viewModel: DictionaryViewModel,
    authViewModel: AuthViewModel,
    onNavigateToNotifications: () -> Unit,
    onOpenDrawer: () -> Unit
) {
    var input by remember { mutableStateOf("") }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, contentDescription = "打开菜单") }
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = { androidx.compose.material3.Text("查询单词") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = onNavigateToNotifications) { Icon(Icons.Default.Notifications, contentDescription = "通知") }
    }
}
