/*
 * Draws one lazy-list group card: invoke takes the group at the index and passes it to the card
 * with the current user's id and a remembered click action that reports that group.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.evvotor.learnielts.data.model.Group
import com.evvotor.learnielts.data.model.UserProfile

// Renders the group card at the given index of the lazy list.
class GroupItemContent(
    private val items: List<Group>,
    private val onGroupSelected: (Group) -> Unit,
    private val userProfileDelegate: State<UserProfile?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException if the index is outside items.
        val group = this.items.get(index)
        // Reading the State value here recomposes this item when the profile changes; with no
        // profile the card gets a null user id.
        val profile = this.userProfileDelegate.value
        CandyGroupCard(
            group = group,
            currentUserId = profile?.id,
            onClick = remember(this.onGroupSelected, group) { GroupSelectAction(this.onGroupSelected, group) },
        )
    }
}
