/*
 * Turns a flow of id lists into a flow of sets, so duplicate ids collapse. Each collection
 * collects the source again and converts every list through SetMappingCollector.
 */
package com.evvotor.learnielts.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun Flow<List<String>>.asOpenArticleIdsFlow(): Flow<Set<String>> {
    return SetMappingFlow(this)
}

private class SetMappingFlow(private val source: Flow<List<String>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(SetMappingCollector(collector))
    }
}
