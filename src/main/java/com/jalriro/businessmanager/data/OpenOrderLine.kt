package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One line of an open order. */
@Entity(
    tableName = "open_order_lines",
    foreignKeys = [
        ForeignKey(
            entity = OpenOrder::class,
            parentColumns = ["id"],
            childColumns = ["orderId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("orderId")],
)
/**
 * Each line belongs to one OpenOrder through orderId, which must match an existing order id;
 * deleting that order deletes its lines too.
 */
data class OpenOrderLine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderId: Long,
    val productId: Long?,
    val productName: String,
    val unitPriceFcfa: Long,
    val quantity: Int,
    val lineTotalFcfa: Long,
    /** Kitchen item status; null when not sent to the kitchen. */
    val kitchenStatus: String? = null,
)
