/*
 * Builds MemberDetailsViewModel for one member, passing the application, auth model and member
 * user id through the ViewModel provider.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MemberDetailsViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel,
    private val memberUserId: Int
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A class that MemberDetailsViewModel is assignable to gets a new instance; any other
        // class makes create throw IllegalArgumentException.
        if (modelClass.isAssignableFrom(MemberDetailsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MemberDetailsViewModel(application, authViewModel, memberUserId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
