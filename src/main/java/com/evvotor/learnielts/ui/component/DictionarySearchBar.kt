/*
 * Builds the home screen's top bar around a word query field, with all of its state held locally
 * in remembered holders. Each keystroke refreshes the suggestion list from viewModel.suggestWords
 * and opens the dropdown only when there are results. The search icon and the keyboard's Search
 * action both run the same lookup. A hit stores the definition, closes the dropdown, drops focus
 * and raises a one-shot flag. A LaunchedEffect keyed on that flag calls showDefinitionPopup and
 * then lowers the flag. The dropdown content receives the same state holders, so a chosen
 * suggestion can drive the same popup path.
 */
package com.evvotor.learnielts.ui.component

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import com.evvotor.learnielts.ui.showDefinitionPopup
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

/**
 * 首页顶栏：菜单按钮（打开抽屉）、查词输入框（联想 + 释义弹窗）、通知按钮。
 */
@Composable
fun DictionarySearchBar(
    viewModel: DictionaryViewModel,
    authViewModel: AuthViewModel,
    onNavigateToNotifications: () -> Unit,
    onOpenDrawer: () -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val input = remember { mutableStateOf("") }
    // A snapshot state list, so clear() and addAll() in onValueChange trigger recomposition of the
    // dropdown.
    val suggestions = remember { mutableStateListOf<Pair<String, String>>() }
    val showDropdown = remember { mutableStateOf(false) }
    val definition = remember { mutableStateOf("") }
    // Works as a trigger: it is set to true to request the popup and reset to false once consumed,
    // so each new true value changes the effect key again.
    val showDefinitionSheet = remember { mutableStateOf(false) }

    // 选中联想词或搜索后弹出释义
    LaunchedEffect(showDefinitionSheet.value) {
        // The effect also runs on first composition and after each reset with the value false;
        // this check makes those runs do nothing.
        if (showDefinitionSheet.value) {
            showDefinitionPopup(context, input.value, definition.value, viewModel, authViewModel)
            // Resetting is what allows the next search to fire. Setting true on a flag that is
            // already true would not change the key, so no new popup would appear.
            showDefinitionSheet.value = false
        }
    }
    // A plain lambda shared by the keyboard action and the search icon. It looks up the raw input
    // text as typed.
    val search = {
        val found = viewModel.getDefinition(input.value)
        if (found == null) {
            // An unknown word only shows the toast; the dropdown, focus and stored definition stay
            // as they were.
            Toast.makeText(context, "未找到该单词", Toast.LENGTH_SHORT).show()
        } else {
            // The definition is stored before the flag is raised, so the effect reads the new text
            // when it runs.
            definition.value = found
            showDropdown.value = false
            focusManager.clearFocus()
            showDefinitionSheet.value = true
        }
    }

    Column {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, contentDescription = "打开菜单") }
            // Each change replaces the whole suggestion list. An empty result hides the dropdown,
            // and any non-empty one shows it.
            OutlinedTextField(
                value = input.value,
                onValueChange = {
                    input.value = it
                    suggestions.clear()
                    suggestions.addAll(viewModel.suggestWords(it))
                    showDropdown.value = suggestions.isNotEmpty()
                },
                label = { Text("查询单词") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = search) { Icon(Icons.Default.Search, contentDescription = "查询") }
            IconButton(onClick = onNavigateToNotifications) { Icon(Icons.Default.Notifications, contentDescription = "通知") }
        }
        // The dropdown is placed below the row inside the same Column, so it pushes the content
        // beneath it down rather than overlaying it.
        if (showDropdown.value) {
            // Passes the mutable holders themselves, not their values, so the dropdown can write
            // the input, definition and flags directly.
            DictionarySearchBarContent(suggestions, viewModel, focusManager, showDropdown, input, definition, showDefinitionSheet)
        }
    }
}
