package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each time default reads the clock separately, so dateMillis and createdAt may differ slightly.
 */
@Entity(tableName = "invoices")
data class Invoice(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val number: Long,
    val clientName: String? = null,
    @ColumnInfo(name = "date") val dateMillis: Long = System.currentTimeMillis(),
    val totalFcfa: Long = 0,
    val discountFcfa: Long = 0,       // remise en montant
    val paymentMethod: String? = null,
    val saleUuid: String? = null,     // uuid de la vente facturée
    val uuid: String? = null,
    val dirty: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val invoiceUuid: String? = null,
    /** True for an invoice made from a sale. */
    val invoiceLock: Boolean = false,
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()
}
