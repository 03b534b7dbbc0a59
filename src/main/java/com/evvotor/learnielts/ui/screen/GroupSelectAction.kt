/*
 * Click callback that calls onGroupSelected with the group fixed at construction.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.Group

import kotlin.Unit

internal class GroupSelectAction(
    private val onGroupSelected: (Group) -> Unit,
    private val group: Group
) : Function0<Unit> {
    override fun invoke() = onGroupSelected(group)
}
