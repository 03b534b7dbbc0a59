/*
 * Turns any error in a Boolean status flow into a single false emission.
 */
package com.evvotor.learnielts.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class FavoriteStatusCatch {
    suspend fun invoke(collector: FlowCollector<Boolean>, e: Throwable) {
        collector.emit(false)
    }
}
