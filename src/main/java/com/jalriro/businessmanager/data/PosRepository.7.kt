package com.jalriro.businessmanager.data

import com.jalriro.businessmanager.data.dao.DeliveryNoteDao
import com.jalriro.businessmanager.data.dao.ProductDao
import com.jalriro.businessmanager.data.dao.PurchaseOrderDao
import java.util.UUID

// This file is an excerpt of PosRepository. It covers the purchase order and delivery note operations.
// Used here, declared in other parts:
//   private fun docRef(prefix: String, seq: Int): String
class PosRepository(
    private val productDao: ProductDao,
    private val purchaseOrderDao: PurchaseOrderDao,
    private val deliveryNoteDao: DeliveryNoteDao
) {

    // ---- Bons de commande ----

    /** Crée un bon de commande "brouillon" à partir d'une liste de lignes (quantités commandées).
     *  N'a PAS d'effet sur le stock : il ne s'incrémentera que lors du Bon de Livraison. */
    suspend fun createPurchaseOrder(
        supplierUuid: String?, supplierName: String, note: String?,
        expectedAt: Long?, lines: List<DocLine>
    ): Long {
        // The sequence is count + 1, so deleting an order lets a reference repeat. For example,
        // after deleting one of three orders, the next order gets 3 again.
        val ref = docRef("BC", purchaseOrderDao.count().toInt() + 1)
        return purchaseOrderDao.insert(PurchaseOrder(
            uuid = UUID.randomUUID().toString(), reference = ref,
            supplierUuid = supplierUuid, supplierName = supplierName,
            status = "brouillon", note = note,
            expectedAt = expectedAt, total = DocLine.total(lines),
            linesJson = DocLine.toJson(lines), synced = true
        ))
    }

    /** Met à jour un bon de commande existant (champs + lignes). */
    suspend fun updatePurchaseOrder(
        order: PurchaseOrder,
        supplierUuid: String?, supplierName: String, note: String?,
        expectedAt: Long?, lines: List<DocLine>
    ) {
        purchaseOrderDao.update(order.copy(
            supplierUuid = supplierUuid, supplierName = supplierName,
            note = note, expectedAt = expectedAt,
            total = DocLine.total(lines), linesJson = DocLine.toJson(lines),
            synced = true
        ))
    }

    /** Change le statut d'un bon de commande. */
    suspend fun setPurchaseOrderStatus(order: PurchaseOrder, status: String) {
        purchaseOrderDao.update(order.copy(status = status, synced = true))
    }

    suspend fun deletePurchaseOrder(id: Long) {
        purchaseOrderDao.deleteById(id)
    }

    // ---- Bons de livraison ----

    /** Crée un bon de livraison SANS toucher au stock : il restera "en_attente"
     *  (quantités non recomptées) tant qu'il n'est pas explicitement validé.
     *  Les quantités reçues ne deviennent exploitables qu'après validation. */
    suspend fun createDeliveryNote(
        supplierUuid: String?, supplierName: String,
        dateMillis: Long, lines: List<DocLine>
    ): Long {
        // Like the order reference, this comes from count + 1 and can repeat after a deletion.
        val ref = docRef("BL", deliveryNoteDao.count().toInt() + 1)
        return deliveryNoteDao.insert(DeliveryNote(
            uuid = UUID.randomUUID().toString(), reference = ref,
            supplierUuid = supplierUuid, supplierName = supplierName,
            status = "en_attente",
            dateMillis = dateMillis, total = DocLine.total(lines),
            linesJson = DocLine.toJson(lines), synced = true
        ))
    }

    /** Met à jour un bon de livraison existant (champs + lignes). Ne modifie JAMAIS
     *  le stock : les quantités ne seront recomptées qu'à la validation. */
    suspend fun updateDeliveryNote(
        note: DeliveryNote,
        supplierUuid: String?, supplierName: String,
        dateMillis: Long, lines: List<DocLine>
    ) {
        deliveryNoteDao.update(note.copy(
            supplierUuid = supplierUuid, supplierName = supplierName,
            dateMillis = dateMillis, total = DocLine.total(lines),
            linesJson = DocLine.toJson(lines), synced = true
        ))
    }

    /** Valide un bon de livraison : incrémente les stocks (quantités vérifiées/comptées)
     *  ET passe le BL en "valide". Idempotent : un BL déjà validé n'agit pas deux fois. */
    suspend fun validateDeliveryNote(note: DeliveryNote) {
        // Returning early on an already validated note keeps stock from being added twice. The
        // check reads the status of the object passed in, not the stored row.
        if (note.status == "valide") return
        note.lines.forEach { line ->
            val uuid = line.productUuid ?: return@forEach
            val product = productDao.getByUuid(uuid) ?: return@forEach
            // Any fractional part of the quantity is dropped, so 2.7 adds 2. A negative quantity
            // lowers the stock.
            val delta = line.quantity.toInt()
            if (delta != 0) {
                productDao.update(product.copy(stockQty = product.stockQty + delta, synced = true))
            }
        }
        // The status is written only after every stock update. A failure before this leaves the
        // note not validated.
        deliveryNoteDao.update(note.copy(status = "valide", synced = true))
    }

    /** Change le statut d'un bon de livraison SANS toucher au stock.
     *  Pour valider et incrémenter le stock, utiliser validateDeliveryNote. */
    suspend fun setDeliveryNoteStatus(note: DeliveryNote, status: String) {
        // Setting "valide" here skips the stock increment, and validateDeliveryNote will then
        // return without acting.
        deliveryNoteDao.update(note.copy(status = status, synced = true))
    }

    /**
     * Deleting a note does not change stock, even if it was validated.
     */
    suspend fun deleteDeliveryNote(id: Long) {
        deliveryNoteDao.deleteById(id)
    }
}
