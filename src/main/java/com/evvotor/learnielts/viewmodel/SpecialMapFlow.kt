/*
 * Gives a cold flow of content prefixes. Each collect subscribes to the source again with a fresh
 * SpecialMapCollector, so every profile is mapped as it arrives.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.data.model.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 当前激活群组对应的内容前缀
fun Flow<UserProfile?>.asContentPrefixFlow(): Flow<String?> = SpecialMapFlow(this)

/**
 * Holds no state of its own; every collector gets its own run of the source.
 */
private class SpecialMapFlow(private val source: Flow<UserProfile?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(SpecialMapCollector(collector))
    }
}
