/*
 * Builds a RecitationViewModel from the application and the AuthViewModel given at construction.
 * Any class that RecitationViewModel cannot be assigned to makes create throw
 * IllegalArgumentException.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class RecitationViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(RecitationViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return RecitationViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
