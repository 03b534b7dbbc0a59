/*
 * Keeps the signed-in user's group list and the currently opened group's details as observable
 * flows, and runs each group action through GroupRepository inside viewModelScope. Each action
 * reads the current token from authViewModel when it runs and gives up without a request if the
 * token is null. The init block watches the token, so logging in loads groups and logging out
 * wipes them. isLoading is raised around each request, and toastMessage carries a one-off result
 * text that the UI resets with clearToastMessage.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.Group
import com.evvotor.learnielts.data.model.GroupDetails
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.GroupRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The AuthViewModel is passed in rather than created here, so group state follows whatever login
 * session that instance holds.
 */
class GroupViewModel(
    application: Application,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application) {

    private val repository = GroupRepository(ApiClient.authService)

    private val _myGroups = MutableStateFlow<List<Group>>(emptyList())
    val myGroups: StateFlow<List<Group>> = _myGroups.asStateFlow()

    /**
     * Null when no group is open, and also while fetchGroupDetails is waiting on the repository.
     */
    private val _selectedGroupDetails = MutableStateFlow<GroupDetails?>(null)
    val selectedGroupDetails: StateFlow<GroupDetails?> = _selectedGroupDetails.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Null means there is nothing to show.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    init {
        viewModelScope.launch {
            // Each token emitted triggers a reload, while a null token clears both group flows so
            // a later user never sees the previous user's groups.
            authViewModel.token.collect { token ->
                if (token != null) {
                    fetchMyGroups()
                } else {
                    // If user logs out, clear group data
                    _myGroups.value = emptyList()
                    _selectedGroupDetails.value = null
                }
            }
        }
    }

    fun fetchMyGroups() {
        viewModelScope.launch {
            _isLoading.value = true
            // With no token, the list keeps its old contents and only the loading flag flips;
            // otherwise the repository result replaces the whole list.
            authViewModel.token.value?.let { token ->
                _myGroups.value = repository.getMyGroups(token)
            }
            _isLoading.value = false
        }
    }

    fun fetchGroupDetails(groupId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _selectedGroupDetails.value = null // Clear stale details while loading
            // The details are fetched only when a token exists, so a missing token leaves them
            // null.
            authViewModel.token.value?.let { token ->
                _selectedGroupDetails.value = repository.getGroupDetails(token, groupId)
            }
            _isLoading.value = false
        }
    }

    fun createGroup(name: String, groupType: String) {
        viewModelScope.launch {
            _isLoading.value = true
            val token = authViewModel.token.value
            if (token == null) {
                _isLoading.value = false
                return@launch
            }
            val newGroup = repository.createGroup(token, name, groupType)
            if (newGroup != null) {
                // The new group is appended locally instead of refetching, so two listed groups
                // become three without another list request.
                _myGroups.value = _myGroups.value + newGroup
                _toastMessage.value = "Group '${newGroup.name}' created successfully!"
            } else {
                _toastMessage.value = "Failed to create group."
            }
            _isLoading.value = false
        }
    }

    fun joinGroup(inviteCode: String) {
        viewModelScope.launch {
            _isLoading.value = true
            val token = authViewModel.token.value
            if (token == null) {
                _isLoading.value = false
                return@launch
            }
            val success = repository.joinGroup(token, inviteCode)
            if (success) {
                _toastMessage.value = "Successfully joined group!"
                // Unlike createGroup, this refetches the list because the join call returns only a
                // success flag, not the joined group.
                fetchMyGroups() // Refresh groups list
            } else {
                _toastMessage.value = "Failed to join group. Please check the code."
            }
            _isLoading.value = false
        }
    }

    fun deleteGroup(groupId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            val token = authViewModel.token.value
            if (token == null) {
                _isLoading.value = false
                return@launch
            }
            val success = repository.deleteGroup(token, groupId)
            if (success) {
                _toastMessage.value = "群组已成功删除"
                fetchMyGroups() // 刷新列表
                // The deleted group's details are dropped so the UI no longer shows a group that
                // is gone.
                _selectedGroupDetails.value = null
            } else {
                _toastMessage.value = "删除失败，你可能不是群组创建者"
            }
            _isLoading.value = false
        }
    }

    fun leaveGroup(groupId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            val token = authViewModel.token.value
            if (token == null) {
                _isLoading.value = false
                return@launch
            }
            val success = repository.leaveGroup(token, groupId)
            if (success) {
                _toastMessage.value = "已成功退出群组"
                fetchMyGroups() // 刷新列表
                // Leaving also drops the opened details, since the user is no longer a member of
                // that group.
                _selectedGroupDetails.value = null
            } else {
                _toastMessage.value = "退出失败，请稍后重试"
            }
            _isLoading.value = false
        }
    }

    /**
     * A StateFlow ignores a value equal to its current one, so resetting to null lets an identical
     * message, such as a second "Failed to create group.", be emitted again.
     */
    fun clearToastMessage() {
        _toastMessage.value = null
    }
}
