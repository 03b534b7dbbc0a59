/*
 * Creates ArticleViewModel instances for a ViewModelProvider, passing the Application and an
 * existing AuthViewModel into its constructor.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ArticleViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts ArticleViewModel or any of its supertypes; every other requested class falls
        // through to the exception below.
        if (modelClass.isAssignableFrom(ArticleViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ArticleViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
