package com.jalriro.businessmanager.data

import androidx.room.Embedded
import androidx.room.Relation

/** An open order with its lines, for display. */
data class OpenOrderWithLines(
    @Embedded val order: OpenOrder,
    @Relation(parentColumn = "id", entityColumn = "orderId")
    val lines: List<OpenOrderLine>,
)
