/*
 * Builds a Cet6ViewModel from the stored Application and AuthViewModel for ViewModelProvider, and
 * rejects any other requested class.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class Cet6ViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This check also passes when a supertype such as ViewModel itself is requested.
        if (modelClass.isAssignableFrom(Cet6ViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return Cet6ViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
