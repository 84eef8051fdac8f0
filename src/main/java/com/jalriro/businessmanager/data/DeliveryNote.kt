/*
 * Holds one supplier receipt, with its lines stored as a JSON string. lines decodes that string
 * through DocLine.parse, and statusLabel turns the three status codes into display labels.
 */
package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Document d'entrée : réception auprès d'un fournisseur. */
@Entity(tableName = "delivery_notes")
data class DeliveryNote(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String? = null,
    val reference: String,
    val supplierUuid: String? = null,
    val supplierName: String? = null,
    val status: String = STATUS_EN_ATTENTE,
    val dateMillis: Long = System.currentTimeMillis(),
    val totalFcfa: Long = 0,
    // Lignes (JSON — [{"name","quantity","unit","unit_price","product_uuid"}]).
    val itemsJson: String = "[]",
    val synced: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()

    /**
     * The JSON is parsed again on every access, and malformed JSON gives an empty list.
     */
    val lines: List<DocLine> get() = DocLine.parse(itemsJson)
    companion object {
        const val STATUS_EN_ATTENTE = "en_attente"
        const val STATUS_VALIDE = "valide"
        const val STATUS_ANNULE = "annule"
        fun statusLabel(status: String) = when (status) {
            // Unknown codes are returned unchanged.
            STATUS_VALIDE -> "Validé"; STATUS_ANNULE -> "Annulé"; STATUS_EN_ATTENTE -> "En attente"
            else -> status
        }
    }
}
