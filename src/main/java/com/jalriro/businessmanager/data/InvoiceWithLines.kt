/*
 * Room loads an invoice together with every InvoiceLine whose invoiceId matches its id.
 */
package com.jalriro.businessmanager.data

import androidx.room.Embedded
import androidx.room.Relation

data class InvoiceWithLines(
    @Embedded val invoice: Invoice,
    @Relation(parentColumn = "id", entityColumn = "invoiceId")
    val lines: List<InvoiceLine>
)
