/*
 * Lists the user's star maps and reports a tap through onMapSelected. The StarMapViewModel is
 * built through ViewModelFactory with the application and the auth view model, and
 * fetchStarMapList runs once on entry. The collected list and loading flag decide between showing
 * the cards and the empty notice.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.WordStarMapItem
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.StarMapViewModel
import com.evvotor.learnielts.viewmodel.ViewModelFactory

/**
 * 星图列表（STAR_MAP_LIST，GET word-star-maps）；点一张星图进入 STAR_MAP_VISUALIZATION。
 */
@Composable
fun StarMapListScreen(authViewModel: AuthViewModel, onMapSelected: (WordStarMapItem) -> Unit, onBack: () -> Unit) {
    val application = LocalContext.current.applicationContext as Application
    // The factory lambda only runs when no StarMapViewModel is stored for the current owner, so
    // later recompositions reuse the same instance.
    val viewModel: StarMapViewModel = viewModel(factory = ViewModelFactory { StarMapViewModel(application, authViewModel) })
    val maps by viewModel.starMapList.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Keyed on Unit, so one fetch is made per entry into composition.
    LaunchedEffect(Unit) { viewModel.fetchStarMapList() }
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(savanaBackground)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("单词星图", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // The notice waits for loading to finish, so an empty list during the first fetch shows
        // nothing rather than 暂无星图.
        if (maps.isEmpty() && !isLoading) {
            Text("暂无星图", Modifier.padding(16.dp), color = savanaSecondaryText)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // mapName is the item key, so names must be unique within the list, because Compose
            // rejects duplicate keys in a lazy list.
            items(maps, key = { it.mapName }) { item ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { onMapSelected(item) }) {
                    Text(item.mapName, Modifier.padding(16.dp), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
