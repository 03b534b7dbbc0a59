/*
 * Builds ListenViewModel with the Application and AuthViewModel that its constructor requires.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ListenViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also accepts a request for a supertype of ListenViewModel, while anything else
        // throws.
        if (modelClass.isAssignableFrom(ListenViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ListenViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
