/*
 * Renders a Create Plan button whose click validates the typed name and word count, then either
 * flags a name clash or creates the plan and navigates back. The caller owns every MutableState
 * passed in, so the handler reports its results by writing to them.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.viewmodel.AuthViewModel

@Composable
fun LearningPlanScreenButton(
    context: Context,
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    inputText: MutableState<String>,
    planNameInput: MutableState<String>,
    showNameConflictDialog: MutableState<Boolean>,
    selectedCategory: MutableState<String?>,
    selectedPlanName: MutableState<String?>,
    showDialog: MutableState<Boolean>,
) {
    Button(
        onClick = {
            createPlanOnClick(
                context,
                authViewModel,
                onBack,
                inputText,
                planNameInput,
                showNameConflictDialog,
                selectedCategory,
                selectedPlanName,
                showDialog,
            )
        },
        colors = ButtonDefaults.buttonColors(containerColor = candyBlue),
    ) {
        Text("Create Plan")
    }

}

// Creates the plan unless another saved plan already uses the same name (case-insensitive)
fun createPlanOnClick(
    context: Context,
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    inputText: MutableState<String>,
    planNameInput: MutableState<String>,
    showNameConflictDialog: MutableState<Boolean>,
    selectedCategory: MutableState<String?>,
    selectedPlanName: MutableState<String?>,
    showDialog: MutableState<Boolean>
) {
    // Empty, non-numeric or Int-overflowing text yields null; together with the check below, that
    // and values such as "0" or "-5" make the click do nothing.
    val words = inputText.value.toIntOrNull()
    val planName = planNameInput.value.trim()

    if (planName.isNotBlank() && words != null && words > 0) {
        // The trimmed name is matched ignoring case, so typing " band 7 " clashes with a saved
        // "Band 7".
        val existingPlan = FileHelper.loadAllPlans(context).find {
            it.planName.equals(planName, ignoreCase = true)
        }

        if (existingPlan != null) {
            showNameConflictDialog.value = true
        } else {
            // Both selections are expected to be set before the click; a null here throws.
            val category = selectedCategory.value!!
            val filename = selectedPlanName.value!!
            authViewModel.createNewPlan(planName, category, filename, words)
            // Hides the dialog, then leaves the screen.
            showDialog.value = false
            onBack()
        }
    }
}
