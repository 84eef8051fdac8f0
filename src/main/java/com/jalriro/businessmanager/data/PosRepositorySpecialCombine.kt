/*
 * Invoking it yields an all-null Int array sized to the number of flows held.
 */
package com.jalriro.businessmanager.data

import kotlinx.coroutines.flow.Flow

class PosRepositorySpecialCombine(
    private val flows: Array<Flow<*>>,
) : () -> Array<Int?> {
    override fun invoke(): Array<Int?> {
        return arrayOfNulls<Int>(flows.size)
    }
}
