package com.jalriro.businessmanager.data

import androidx.room.Embedded
import androidx.room.Relation

/** A sale with its lines. */
data class SaleWithLines(
    @Embedded val sale: Sale,
    @Relation(parentColumn = "id", entityColumn = "saleId")
    val lines: List<SaleLine>,
)
