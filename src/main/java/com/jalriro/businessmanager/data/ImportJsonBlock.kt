/*
 * Merges a JSON backup into the local database by checking the root's format marker, then reading
 * its products, clients and suppliers arrays inside one Room transaction, so a thrown error rolls
 * back every write. Each section loads its stored rows once and indexes them by lowercase name
 * (clients also by trimmed phone). A matching row is updated, otherwise a new row is inserted. The
 * three counters are returned together.
 */
package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject

/** Import JSON block: products, clients, suppliers (merge semantics). */
internal suspend fun PosRepository.importJsonBlock(content: String): ImportResult {
    val root = JSONObject(content)
    // A missing or different format marker throws IllegalArgumentException before anything is
    // written.
    require(root.optString("format") == "hbm-mobile-backup") { "Fichier de sauvegarde invalide." }
    var created = 0
    var updated = 0
    var skipped = 0

    db.withTransaction {
        // ---- products (match by name, case-insensitive)
        val existingProducts = productDao.allOnce()
        // Keys are lowercased so "Riz" in the file matches a stored "riz"; the index is built
        // once, before any insert.
        val byName = existingProducts.associateBy { it.name.lowercase() }
        val productsArr = root.optJSONArray("products") ?: JSONArray()
        for (i in 0 until productsArr.length()) {
            val o = productsArr.getJSONObject(i)
            val name = o.optString("name").trim()
            if (name.isEmpty()) { skipped++; continue }
            val existing = byName[name.lowercase()]
            // A blank or missing text field keeps the stored value or falls back to a default.
            // Price and stock keep the stored number only when the key is absent, so a stored
            // price of 500 with no price key stays 500, and a new product without one gets 0.
            // Every imported product is set active.
            val merged = (existing ?: Product(name = name, priceFcfa = 0L)).copy(
                name = name,
                type = o.optString("type").ifBlank { existing?.type ?: "article" },
                category = o.optString("category").ifBlank { null } ?: existing?.category,
                priceFcfa = o.optLong("price", existing?.priceFcfa ?: 0L),
                stockQty = o.optInt("stock", existing?.stockQty ?: 0),
                barcode = o.optString("barcode").ifBlank { null } ?: existing?.barcode,
                unit = o.optString("unit").ifBlank { existing?.unit ?: "piece" },
                description = o.optString("description").ifBlank { null } ?: existing?.description,
                active = true,
            )
            if (existing == null) { productDao.insert(merged); created++ } else { productDao.update(merged); updated++ }
        }

        // ---- clients (match by phone else name)
        val existingClients = clientDao.allOnce()
        val clientsArr = root.optJSONArray("clients") ?: JSONArray()
        // Only clients with a non-blank phone are indexed by phone.
        val byPhone = existingClients.filter { !it.phone.isNullOrBlank() }.associateBy { it.phone!!.trim() }
        val byCName = existingClients.associateBy { it.name.lowercase() }
        for (i in 0 until clientsArr.length()) {
            val o = clientsArr.getJSONObject(i)
            val name = o.optString("name").trim()
            if (name.isEmpty()) { skipped++; continue }
            val phone = o.optString("phone").ifBlank { null }
            val note = o.optString("note").ifBlank { null }
            // Phone wins over name: an entry whose phone matches a stored client updates that
            // client even when the names differ.
            val existing = (phone?.let { byPhone[it.trim()] }) ?: byCName[name.lowercase()]
            if (existing == null) {
                // The balance is read only for new clients; updateInfo is given no balance, so the
                // update branch leaves it out.
                clientDao.insert(Client(name = name, phone = phone, note = note, balanceFcfa = o.optLong("balance", 0L)))
                created++
            } else {
                clientDao.updateInfo(existing.id, name, phone, note)
                updated++
            }
        }

        // ---- suppliers (match by name)
        val existingSuppliers = supplierDao.allOnce()
        val bySName = existingSuppliers.associateBy { it.name.lowercase() }
        val suppliersArr = root.optJSONArray("suppliers") ?: JSONArray()
        for (i in 0 until suppliersArr.length()) {
            val o = suppliersArr.getJSONObject(i)
            val name = o.optString("name").trim()
            if (name.isEmpty()) { skipped++; continue }
            val phone = o.optString("phone").ifBlank { null }
            val note = o.optString("note").ifBlank { null }
            val existing = bySName[name.lowercase()]
            if (existing == null) {
                supplierDao.insert(Supplier(name = name, phone = phone, note = note))
                created++
            } else {
                supplierDao.updateInfo(existing.id, name, phone, note)
                updated++
            }
        }
    }
    // The skipped count covers only blank-name entries across all three arrays.
    return ImportResult(created, updated, skipped)
}
