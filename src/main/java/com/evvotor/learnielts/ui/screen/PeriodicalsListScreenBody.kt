/*
 * Renders the main content area of a periodicals shelf from state supplied by the caller, and
 * holds no state of its own. Each recomposition of invoke reads mergedList and isLoading to choose
 * what to show. An empty, idle list gets a prompt whose button asks the view model for sources and
 * sets showSourceDialog. Otherwise a three-column grid is filled by periodicalGridItems, which
 * also receives itemToDelete so grid items can mark one for removal.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.RemotePeriodicalItem
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.ui.theme.savanaMint
import com.evvotor.learnielts.viewmodel.PeriodicalViewModel
import kotlin.Pair

/** PeriodicalsList 主列表区（网格、加载态、空状态）。 */
internal class PeriodicalsListScreenBody(
    private val mergedList: State<List<Pair<RemotePeriodicalItem, Boolean>>>,
    private val periodicalViewModel: PeriodicalViewModel,
    private val userProfile: State<UserProfile?>,
    private val context: android.content.Context,
    private val onIssueClick: (String) -> Unit,
    private val isLoading: State<Boolean>,
    private val showSourceDialog: MutableState<Boolean>,
    private val itemToDelete: MutableState<RemotePeriodicalItem?>,
) {
    /**
     * The operator lets a caller write body(padding) like a composable call; the padding is
     * applied to the outer Box, so both branches and the spinner sit inside it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both checks are needed: with an empty list while loading, the else branch renders an
            // empty grid under the spinner, so the empty prompt does not flash before data
            // arrives.
            if (mergedList.value.isEmpty() && !isLoading.value) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Default.FolderOpen,
                        null,
                        modifier = Modifier.size(80.dp),
                        tint = savanaSecondaryText.copy(alpha = 0.3f),
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("书架空空如也", style = MaterialTheme.typography.titleMedium.copy(color = savanaText))
                    Spacer(Modifier.height(24.dp))
                    // The fetch is requested before the flag is set, so the view model has already
                    // been asked for sources when the dialog that reads showSourceDialog opens.
                    Button(
                        onClick = {
                            periodicalViewModel.fetchAvailableSources()
                            showSourceDialog.value = true
                        },
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = savanaMint),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp),
                    ) { sourceButtonLabel() }
                }
            } else {
                // Fixed(3) means seven items give three rows, the last holding one item.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                ) {
                    // The list is passed as its current value, but userProfile and itemToDelete
                    // are passed as state holders, so item code reads or writes them directly.
                    periodicalGridItems(
                        mergedList.value,
                        periodicalViewModel,
                        userProfile,
                        context,
                        onIssueClick,
                        itemToDelete,
                    )
                }
            }
            // Placed after the if/else, the spinner is drawn last in the Box and so overlays
            // whichever branch is showing.
            if (isLoading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = candyBlue,
                )
            }
        }
    }
}
