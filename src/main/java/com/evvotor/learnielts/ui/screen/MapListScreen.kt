/*
 * Lists the available maps. On entry the screen asks MapViewModel to fetch the manifest, then
 * collects mapList and isLoading from it. Each item becomes a card with a thumbnail and name, and
 * clicking a card hands that item to onMapSelected. The loading flag only decides whether the
 * empty-state text appears.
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
import androidx.compose.foundation.layout.size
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
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.MapManifestItem
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.MapViewModel
import com.evvotor.learnielts.viewmodel.MapViewModelFactory

/**
 * 地图练习列表（MAP_LIST）；点一张地图进入练习。
 */
@Composable
fun MapListScreen(authViewModel: AuthViewModel, onMapSelected: (MapManifestItem) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Created with the application context and AuthViewModel. With no key, the same instance is
    // returned across recompositions from the owning ViewModelStore.
    val viewModel: MapViewModel = viewModel(factory = MapViewModelFactory(context.applicationContext as Application, authViewModel))
    val maps by viewModel.mapList.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Keyed on Unit, so the fetch runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.fetchMapManifest() }
    // System back does the same as the arrow button.
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(savanaBackground)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("地图练习", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // "暂无地图" appears only when loading has finished with no maps. While loading, the list area
        // stays blank.
        if (maps.isEmpty() && !isLoading) {
            Text("暂无地图", Modifier.padding(16.dp), color = savanaSecondaryText)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // mapUrl is the lazy-list key, so it must be unique across the manifest; LazyColumn
            // rejects duplicate keys.
            items(maps, key = { it.mapUrl }) { item ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { onMapSelected(item) }) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Image paths go through ApiClient.contentUrl before loading. The
                        // thumbnail is fixed at 48 dp.
                        AsyncImage(model = ApiClient.contentUrl(item.imageUrl), contentDescription = null, modifier = Modifier.size(48.dp))
                        Text(item.mapName, Modifier.padding(start = 12.dp), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
