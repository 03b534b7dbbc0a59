package com.evvotor.learnielts.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted list to the downstream collector as a set
internal class SetMappingCollector<T>(private val collector: FlowCollector<Set<T>>) : FlowCollector<List<T>> {
    /**
     * Duplicate items in a list collapse, and the set's order follows first occurrence.
     */
    override suspend fun emit(value: List<T>) {
        collector.emit(value.toSet())
    }
}
