/*
 * Builds MapExerciseViewModel with the application, auth model and map URL held here, so the
 * ViewModel provider can supply these constructor arguments.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MapExerciseViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel,
    private val mapUrl: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A requested class that MapExerciseViewModel is assignable to gets a new instance; any
        // other class makes create throw IllegalArgumentException.
        if (modelClass.isAssignableFrom(MapExerciseViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MapExerciseViewModel(application, authViewModel, mapUrl) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class for MapExercise")
    }
}
