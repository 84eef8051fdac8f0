/*
 * Records each payment of a sale as its own row, with one method and amount, linked by saleId;
 * deleting the sale deletes its payment rows through the cascading foreign key.
 */
package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One payment (method + amount) of a sale. */
@Entity(
    tableName = "sale_payments",
    foreignKeys = [ForeignKey(entity = Sale::class, parentColumns = ["id"], childColumns = ["saleId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("saleId")],
)
data class SalePayment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val saleId: Long,
    val method: String,
    val amountFcfa: Long,
)
