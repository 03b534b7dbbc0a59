/*
 * Loads the hotspot data for one map and exposes it as a read-only state flow, and plays a
 * hotspot's audio on request. The map URL is fixed when the model is built, and loading starts at
 * creation. Audio is fetched through the cache manager, and playback is stopped when the model is
 * cleared.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.MapHotspotData
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.MapRepository
import com.evvotor.learnielts.utils.AudioPlayer
import com.evvotor.learnielts.utils.MapAudioCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MapExerciseViewModel(
    application: Application,
    private val authViewModel: AuthViewModel,
    private val mapUrl: String
) : AndroidViewModel(application) {
    
    private val repository = MapRepository(ApiClient.authService)

    /**
     * Stays null until the repository call in loadMapData returns, so observers should treat null
     * as not yet loaded.
     */
    private val _mapData = MutableStateFlow<MapHotspotData?>(null)
    val mapData = _mapData.asStateFlow()

    init {
        loadMapData()
    }

    private fun loadMapData() {
        viewModelScope.launch {
            _mapData.value = repository.getMapHotspotData(mapUrl)
        }
    }

    fun playAudioForHotspot(audioUrl: String?) {
        // A null, empty or whitespace-only URL is ignored, so nothing is fetched or played.
        if (audioUrl.isNullOrBlank()) return
        val context = getApplication<Application>().applicationContext
        MapAudioCacheManager.getOrDownloadAudio(context, audioUrl) { file ->
            if (file != null) {
                // Playback runs only when a file is delivered. It is launched on the IO dispatcher
                // inside viewModelScope, so the coroutine ends with the model.
                viewModelScope.launch(Dispatchers.IO) {
                    AudioPlayer.play(context, file)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        AudioPlayer.stop()
    }
}
