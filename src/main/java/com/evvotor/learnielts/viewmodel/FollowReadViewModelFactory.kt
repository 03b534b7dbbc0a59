/*
 * Supplies FollowReadViewModel with the application, auth view model and listen item held here,
 * because that view model needs constructor arguments.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evvotor.learnielts.data.model.ListenItem

class FollowReadViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel,
    private val listenItem: ListenItem
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class that FollowReadViewModel cannot be assigned to is rejected with
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(FollowReadViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return FollowReadViewModel(application, authViewModel, listenItem) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
