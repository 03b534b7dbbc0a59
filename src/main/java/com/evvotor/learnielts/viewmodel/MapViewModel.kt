/*
 * Fetches the signed-in user's list of maps on demand and exposes it, with a loading flag, as
 * read-only state flows. The token is read from the shared auth model at the moment of each fetch
 * rather than stored here.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.MapManifestItem
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.MapRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MapViewModel(
    application: Application,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application) {

    private val repository = MapRepository(ApiClient.authService)

    /**
     * Starts empty and keeps its last value whenever a fetch is skipped.
     */
    private val _mapList = MutableStateFlow<List<MapManifestItem>>(emptyList())
    val mapList = _mapList.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    fun fetchMapManifest() {
        viewModelScope.launch {
            _isLoading.value = true
            val token = authViewModel.token.value
            // Without a token the repository is not called and the list stays unchanged, though
            // isLoading still goes true and then false.
            if (token != null) {
                _mapList.value = repository.getMapManifest(token)
            }
            _isLoading.value = false
        }
    }
}
