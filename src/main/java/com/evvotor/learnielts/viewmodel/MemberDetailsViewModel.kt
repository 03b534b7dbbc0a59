/*
 * Loads one group member's plans, plan progress and three word lists, using the token held by the
 * shared AuthViewModel, and publishes each as a read-only StateFlow for the UI. A single call to
 * fetchAllMemberData starts all requests at once and sets isLoading for as long as they run. Every
 * request targets the memberUserId given at construction. On failure the error is logged and the
 * flows keep whatever values they already held.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.PlanProgressResponse
import com.evvotor.learnielts.data.model.PlanResponse
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.GroupRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MemberDetailsViewModel(
    application: Application,
    private val authViewModel: AuthViewModel,
    private val memberUserId: Int
) : AndroidViewModel(application) {

    private val groupRepository = GroupRepository(ApiClient.authService)

    private val _memberPlans = MutableStateFlow<List<PlanResponse>>(emptyList())
    val memberPlans: StateFlow<List<PlanResponse>> = _memberPlans.asStateFlow()

    private val _planProgress = MutableStateFlow<Map<Int, PlanProgressResponse>>(emptyMap())
    val planProgress: StateFlow<Map<Int, PlanProgressResponse>> = _planProgress.asStateFlow()

    private val _familiarWords = MutableStateFlow<List<String>>(emptyList())
    val familiarWords: StateFlow<List<String>> = _familiarWords.asStateFlow()

    private val _graduatedWords = MutableStateFlow<List<String>>(emptyList())
    val graduatedWords: StateFlow<List<String>> = _graduatedWords.asStateFlow()

    private val _lapsedWords = MutableStateFlow<List<String>>(emptyList())
    val lapsedWords: StateFlow<List<String>> = _lapsedWords.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun fetchAllMemberData() {
        viewModelScope.launch {
            _isLoading.value = true
            // The token is read once per fetch, so a token that changes while requests are in
            // flight does not affect them.
            val token = authViewModel.token.value
            // Without a token, no request is made and all five data flows keep their previous
            // contents.
            if (token == null) {
                _isLoading.value = false
                return@launch
            }
            // coroutineScope lets a failure in any async request cancel its siblings and be
            // rethrown at this point, where the catch below logs it.
            try { coroutineScope {
                // All five requests run concurrently; results are applied in order.
                val plansDeferred = async { groupRepository.getUserPlans(token, memberUserId) }
                val progressDeferred = async { groupRepository.getUserPlanProgress(token, memberUserId) }
                val familiarWordsDeferred = async { groupRepository.getUserFamiliarWords(token, memberUserId) }
                val graduatedWordsDeferred = async { groupRepository.getUserGraduatedWords(token, memberUserId) }
                val lapsedWordsDeferred = async { groupRepository.getUserLapsedWords(token, memberUserId) }

                // A failure partway through leaves earlier flows updated. For example, if the
                // familiar-words request fails, plans and progress are already replaced while the
                // graduated and lapsed lists keep their old values.
                _memberPlans.value = plansDeferred.await()
                _planProgress.value = progressDeferred.await()
                _familiarWords.value = familiarWordsDeferred.await()
                _graduatedWords.value = graduatedWordsDeferred.await()
                _lapsedWords.value = lapsedWordsDeferred.await()
            } } catch (e: Exception) {
                Log.e("MemberDetailsViewModel", "Failed to fetch member data for user $memberUserId", e)
            } finally {
                // Runs on success and failure alike, so the loading indicator always clears.
                _isLoading.value = false
            }
        }
    }
}
