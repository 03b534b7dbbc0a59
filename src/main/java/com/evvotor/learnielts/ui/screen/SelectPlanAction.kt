package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Opens the plan list of one category.
 */
internal class SelectCategoryAction(
    private val category: String,
    private val selectedCategory: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        selectedCategory.value = category
    }
}

/**
 * Picks a word-list file and opens the new-plan dialog, with a suggested name ("分类-词表") and
 * no daily count yet.
 */
internal class SelectPlanAction(
    private val planFile: String,
    private val selectedPlanName: MutableState<String?>,
    private val inputText: MutableState<String>,
    private val planNameInput: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
    private val selectedCategory: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        selectedPlanName.value = planFile
        planNameInput.value = "${selectedCategory.value}-${planFile.removeSuffix(".db")}"
        inputText.value = ""
        showDialog.value = true
    }
}
