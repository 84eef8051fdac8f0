package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

/**
 * A bar-restaurant OPEN ORDER — a "ticket" opened when a client sits at a
 * table, left open while they keep ordering, then closed (settled) when they
 * leave.
 *
 * Created locally and flagged [dirty] until pushed to the backend.
 */
@Entity(tableName = "open_orders")
data class OpenOrder(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Backend order UUID. */
    val uuid: String? = null,
    /** Human-readable order reference. */
    val reference: String? = null,
    /** Optional customer linkage (may be null for a walk-in bar tab). */
    val clientId: Long? = null,
    val clientName: String? = null,
    /** Running order total in FCFA. */
    @ColumnInfo(name = "total") val totalFcfa: Long = 0,
    /** Paid so far (for tabs paid gradually). */
    @ColumnInfo(name = "paidAmount") val amountPaidFcfa: Long = 0,
    /** Due timestamp (epoch millis). */
    val dueDate: Long? = null,
    /** Deposit collected, in FCFA. */
    @ColumnInfo(name = "deposit") val depositFcfa: Long = 0,
    /** Fulfillment status; null when not tracked. */
    val jobStatus: String? = null,
    /** Server uuid — the waiter who opened the tab; null when none is assigned. */
    val serverUuid: String? = null,
    val serverName: String? = null,
    /** Table label shown on the ticket. */
    val tableLabel: String? = null,
    /** Zone the ticket belongs to, if any. */
    val zoneUuid: String? = null,
    val zoneName: String? = null,
    /** True once settled and archived. */
    @ColumnInfo(name = "status", typeAffinity = ColumnInfo.TEXT) @field:TypeConverters(OrderStatus::class) val closed: Boolean = false,
    /** True until this ticket has been pushed to the backend. */
    val dirty: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val localUpdatedAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()
}

/** The status column holds 'CLOSED' once settled, the word the order queries look for. */
object OrderStatus {
    @TypeConverter @JvmStatic fun toColumn(closed: Boolean): String = if (closed) "CLOSED" else "OPEN"
    @TypeConverter @JvmStatic fun fromColumn(status: String): Boolean = status == "CLOSED"
}
