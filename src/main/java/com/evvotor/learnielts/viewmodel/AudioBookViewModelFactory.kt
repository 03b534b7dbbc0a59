/*
 * Creates AudioBookViewModel instances for a ViewModelProvider, handing the Application and an
 * existing AuthViewModel to its constructor.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AudioBookViewModelFactory(private val application: Application, private val authViewModel: AuthViewModel) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // AudioBookViewModel or any supertype of it is accepted; every other class reaches the
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(AudioBookViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AudioBookViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
