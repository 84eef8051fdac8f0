package com.jalriro.businessmanager.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

// Emits the sum of the latest values of all given flows whenever any of them changes.
class PosCombinedSumFlow(private val flows: Array<Flow<Int>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // No sum is emitted until every flow has emitted once; an empty array emits nothing.
        combine(*flows) { it.sum() }.collect(collector)
    }
}
