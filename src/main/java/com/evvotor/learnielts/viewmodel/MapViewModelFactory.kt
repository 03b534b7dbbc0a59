/*
 * Supplies MapViewModel with its application and auth model, letting the ViewModel provider create
 * it with those constructor arguments.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MapViewModelFactory(
    private val application: Application,
    private val authViewModel: AuthViewModel
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A class that MapViewModel is assignable to gets a new instance; anything else throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(MapViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MapViewModel(application, authViewModel) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class for Map")
    }
}
