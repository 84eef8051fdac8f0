/*
 * Stores each saved invoice line as a Room row, tied to its invoice by invoiceId.
 */
package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * lineTotalFcfa is a stored column, not computed here from quantity and unitPriceFcfa.
 */
@Entity(tableName = "invoice_lines")
data class InvoiceLine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val invoiceId: Long,
    val description: String,
    val quantity: Int,
    val unitPriceFcfa: Long,
    val lineTotalFcfa: Long
)
