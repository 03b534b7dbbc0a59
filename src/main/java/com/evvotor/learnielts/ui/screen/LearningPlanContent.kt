/*
 * Shows a two-level learning-plan browser as one scrolling Compose list: first the categories,
 * then the plan files of the chosen category. The class keeps no state of its own. Selection,
 * input text and dialog visibility are MutableState values owned by the caller, so when a click
 * action writes to them, this list and any other reader of those states recompose. Each click is
 * handed to SelectCategoryAction or SelectPlanAction, along with the states it may change.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.ui.component.CandyMenuItem

/**
 * planMap maps a category name to its list of plan file names. categories sets the order of the
 * first level, apart from planMap's key order.
 */
internal class LearningPlanContent(
    private val planMap: Map<String, List<String>>,
    private val categories: List<String>,
    private val selectedCategory: MutableState<String?>,
    private val selectedPlanName: MutableState<String?>,
    private val inputText: MutableState<String>,
    private val planNameInput: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
) {
    /**
     * Calling the instance like a function draws the screen. paddingValues comes from the caller
     * and is applied before the list's own 16dp content padding.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // No category chosen yet: list the categories; otherwise list the plans of the chosen one.
            val currentCategory = selectedCategory.value
            // Reading selectedCategory.value here subscribes to it. Setting it back to null
            // returns the view to the category list on the next recomposition.
            if (currentCategory == null) {
                // Each category card remembers its own interaction source for its ripple.
                items(items = categories) { category ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .shadow(
                                4.dp,
                                RoundedCornerShape(20.dp),
                                spotColor = savanaText.copy(alpha = 0.1f),
                                ambientColor = savanaText.copy(alpha = 0.05f),
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = ripple(color = candyBlue),
                                onClick = SelectCategoryAction(category, selectedCategory),
                            ),
                        colors = CardDefaults.cardColors(
                            containerColor = Color.White,
                        ),
                        shape = RoundedCornerShape(20.dp),
                        elevation = CardDefaults.cardElevation(
                            defaultElevation = 0.dp,
                        ),
                    ) {
                        CategoryCardContent(category)
                    }
                }
            } else {
                // If the selected category has no key in planMap, this yields an empty list rather
                // than a failure, so no plan rows appear.
                val plans = planMap[currentCategory] ?: emptyList()

                if (plans.isEmpty()) {
                    item {
                    }
                }
                // Titles drop only a trailing ".db": "Band7.db" shows as "Band7", while
                // "Band7.txt" stays as it is. The click action still receives the full file name,
                // suffix included.
                items(items = plans) { planFile ->
                    CandyMenuItem(
                        icon = Icons.Default.MenuBook,
                        title = planFile.removeSuffix(".db"),
                        accentColor = candyBlue,
                        onClick = SelectPlanAction(
                            planFile,
                            selectedPlanName,
                            inputText,
                            planNameInput,
                            showDialog,
                            selectedCategory,
                        ),
                    )
                }
            }
            item {
            }
        }
    }
}
