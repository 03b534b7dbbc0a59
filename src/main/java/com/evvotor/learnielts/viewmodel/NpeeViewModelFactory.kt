/*
 * Builds an NpeeViewModel from the given Application and AuthViewModel for a ViewModelProvider; a
 * request for any other class throws IllegalArgumentException.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class NpeeViewModelFactory(private val application: Application, private val authViewModel: AuthViewModel) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(NpeeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return NpeeViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class for Npee")
    }
}
