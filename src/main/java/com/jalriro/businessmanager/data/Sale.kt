package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recorded sale (ticket). [type] 'REFUND' keeps a row out of the totals; [synced] turns true
 * once the sale is pushed to the cloud.
 */
@Entity(tableName = "sales")
data class Sale(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "total") val totalFcfa: Long,
    val discountFcfa: Long = 0,
    val paidFcfa: Long = 0,
    val changeFcfa: Long = 0,
    /** A cash sale is stored as 'CASH', the word the session's cash totals look for. */
    val paymentMethod: String = "CASH",
    val clientId: Long? = null,
    val clientName: String? = null,
    /** Cash session open when the sale was recorded. */
    val sessionId: Long? = null,
    /** uuid of the open order this sale settles, if any. */
    val openOrderId: String? = null,
    val isFinalPayment: Boolean = false,
    val type: String = "SALE",
    val synced: Boolean = false,
)
