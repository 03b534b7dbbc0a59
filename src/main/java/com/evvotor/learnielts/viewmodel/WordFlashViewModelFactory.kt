/*
 * Builds WordFlashViewModel from the supplied application and the two view models it depends on,
 * and throws IllegalArgumentException for any other class.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class WordFlashViewModelFactory(
    private val application: Application,
    private val dictionaryViewModel: DictionaryViewModel,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of WordFlashViewModel, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(WordFlashViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return WordFlashViewModel(application, dictionaryViewModel, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class for WordFlash")
    }
}
