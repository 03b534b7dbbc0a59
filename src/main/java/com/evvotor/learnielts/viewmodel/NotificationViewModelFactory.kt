/*
 * Builds NotificationViewModel with the application and shared auth model, so the ViewModel
 * provider can pass those constructor arguments.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class NotificationViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A class that NotificationViewModel is assignable to gets a new instance; any other class
        // makes create throw IllegalArgumentException.
        if (modelClass.isAssignableFrom(NotificationViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return NotificationViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
