/*
 * Holds the periodical screen state as read-only StateFlows and hands all loading, verifying,
 * downloading and deleting to a PeriodicalRepository built from the shared auth service and a
 * FileDownloadManager. Source fetching and importing both need the bearer token held by
 * authViewModel. After a successful import, download or delete, the whole list is reloaded from
 * getMergedPeriodicals rather than edited in place. isLoading is shared by fetchAvailableSources
 * and importSource.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.PeriodicalSource
import com.evvotor.learnielts.data.model.RemotePeriodicalItem
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.PeriodicalRepository
import com.evvotor.learnielts.utils.FileDownloadManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class PeriodicalViewModel(
    application: Application,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application) {

    private val downloadManager = FileDownloadManager(application)
    private val repository = PeriodicalRepository(ApiClient.authService, downloadManager, application)

    /**
     * Each pair is taken as is from getMergedPeriodicals, and the list is only ever swapped whole.
     */
    private val _periodicalList = MutableStateFlow<List<Pair<RemotePeriodicalItem, Boolean>>>(emptyList())
    val periodicalList: StateFlow<List<Pair<RemotePeriodicalItem, Boolean>>> = _periodicalList.asStateFlow()

    private val _availableSources = MutableStateFlow<List<PeriodicalSource>>(emptyList())
    val availableSources: StateFlow<List<PeriodicalSource>> = _availableSources.asStateFlow()

    /**
     * Keyed by savaFileName; an entry exists only while that file's download runs.
     */
    private val _downloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Float>> = _downloadProgress.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun loadData() {
        viewModelScope.launch {
            _periodicalList.value = repository.getMergedPeriodicals()
        }
    }

    fun fetchAvailableSources() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Returning from launch inside try still runs finally, so isLoading falls back to
                // false when no token exists.
                val token = authViewModel.token.value ?: return@launch
                val authHeader = "Bearer $token"
                _availableSources.value = repository.fetchSources(authHeader)
            } catch (e: Exception) {
                // On failure the previously fetched sources stay as they were.
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun importSource(source: PeriodicalSource, inputToken: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val safeInputToken = inputToken.trim()
        // onError returns Unit, so a missing token reports the error and returns before any
        // coroutine starts, leaving isLoading untouched.
        val userToken = authViewModel.token.value ?: return onError("用户未登录")

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val authHeader = "Bearer $userToken"

                // The server exchanges the user's access token for the source token that gets stored
                val fetchedServerToken = repository.verifySource(safeInputToken, source.id, authHeader)
                // Only the token field changes; id and the other fields come from the chosen
                // source.
                val validatedSource = source.copy(token = fetchedServerToken)

                val success = repository.importSource(validatedSource)
                // A false result means verification passed but the repository import failed.
                if (success) {
                    _periodicalList.value = repository.getMergedPeriodicals()
                    onSuccess()
                } else {
                    onError("验证通过，但下载清单失败，请检查网络")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                when {
                    // Only HTTP 403 and 404 get their own messages; other codes and non-HTTP
                    // exceptions fall through to the exception message.
                    e is HttpException && e.code() == 403 -> onError("访问令牌错误")
                    e is HttpException && e.code() == 404 -> onError("该刊源已失效")
                    else -> onError("验证失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun downloadItem(item: RemotePeriodicalItem) {
        val fileName = item.savaFileName
        viewModelScope.launch {
            // Seeding 0 shows the entry before the first callback; for "a.zip" the map goes
            // {a.zip=0.0}, then each callback overwrites that key.
            _downloadProgress.update { it + (fileName to 0f) }
            val success = repository.downloadPeriodicalResources(item) { progress ->
                _downloadProgress.update { it + (fileName to progress) }
            }
            // The key is removed whether or not the download succeeded, but the list reloads only
            // on success.
            if (success) _periodicalList.value = repository.getMergedPeriodicals()
            _downloadProgress.update { it - fileName }
        }
    }

    fun deleteItem(item: RemotePeriodicalItem) {
        viewModelScope.launch {
            // A failed delete leaves the list unchanged.
            if (repository.deletePeriodicalResources(item)) {
                _periodicalList.value = repository.getMergedPeriodicals()
            }
        }
    }
}
