/*
 * Maps each profile that passes through to a content path prefix and passes the result on, in
 * order.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class SpecialMapCollector(private val downstream: FlowCollector<String?>) :
    FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        // For example, STANDARD with group 7 gives "groups/7/", SPECIAL gives "", and a missing
        // id, a missing type or any other type gives null.
        val path = when {
            value?.activeContentGroupId == null || value.activeGroupType == null -> null
            value.activeGroupType == "STANDARD" -> "groups/${value.activeContentGroupId}/"
            value.activeGroupType == "SPECIAL" -> ""
            else -> null
        }
        downstream.emit(path)
    }
}
