/*
 * Holds the user's notification list and the detail of one selected notification as read-only
 * state flows. Each flow is filled by its own coroutine calling the repository. The list needs the
 * auth token, while the detail is looked up by its path alone.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.Notification
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.NotificationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NotificationViewModel(
    application: Application,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application) {

    private val repository = NotificationRepository(ApiClient.authService)

    private val _notifications = MutableStateFlow<List<Notification>>(emptyList())
    val notifications = _notifications.asStateFlow()

    private val _selectedNotificationDetail = MutableStateFlow<Notification?>(null)
    val selectedNotificationDetail = _selectedNotificationDetail.asStateFlow()

    fun fetchNotifications() {
        viewModelScope.launch {
            // With no token the coroutine ends at once and the current list is kept.
            val token = authViewModel.token.value ?: return@launch
            _notifications.value = repository.getNotifications(token)
        }
    }

    fun fetchNotificationDetail(ossPath: String) {
        viewModelScope.launch {
            // Replaces any earlier selection with the result for this path. Overlapping calls may
            // finish in any order, and the last one to finish wins.
            _selectedNotificationDetail.value = repository.getNotificationDetail(ossPath)
        }
    }
}
