/*
 * Room entity for a supplier purchase order whose line items are stored as JSON text in itemsJson
 * and decoded on each read of lines. The status column holds one of four companion codes,
 * defaulting to STATUS_BROUILLON, and statusLabel maps a code to its French display label.
 */
package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "purchase_orders")
data class PurchaseOrder(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String? = null,
    val reference: String,
    val supplierUuid: String? = null,
    val supplierName: String? = null,
    val status: String = STATUS_BROUILLON,
    val note: String? = null,
    val orderedAt: Long = System.currentTimeMillis(),
    val expectedAt: Long? = null,
    val totalFcfa: Long = 0,
    val itemsJson: String = "[]",
    val synced: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()

    /**
     * Not cached: each access parses itemsJson again, so changing the lines means copying with new
     * JSON.
     */
    val lines: List<DocLine> get() = DocLine.parse(itemsJson)

    companion object {
        const val STATUS_BROUILLON = "brouillon"
        const val STATUS_ENVOYE = "envoye"
        const val STATUS_RECU = "recu"
        const val STATUS_ANNULE = "annule"

        // Codes other than the four constants are returned unchanged.
        fun statusLabel(status: String) = when (status) {
            STATUS_BROUILLON -> "Brouillon"
            STATUS_ENVOYE -> "Envoyé"
            STATUS_RECU -> "Reçu"
            STATUS_ANNULE -> "Annulé"
            else -> status
        }
    }
}
