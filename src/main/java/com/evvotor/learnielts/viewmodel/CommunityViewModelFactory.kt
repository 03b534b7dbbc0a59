/*
 * Builds a CommunityViewModel from the application and the AuthViewModel given at construction. A
 * request for any other class throws IllegalArgumentException, though a supertype such as
 * ViewModel itself also passes isAssignableFrom.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CommunityViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CommunityViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CommunityViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class for Community")
    }
}
