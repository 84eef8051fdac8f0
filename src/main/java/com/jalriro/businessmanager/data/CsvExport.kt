/*
 * Builds CSV text for one reference list picked by a type string, running on the IO dispatcher: a
 * header row, then one row per record, sorted by lowercased name.
 */
package com.jalriro.businessmanager.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Construit le CSV d'un référentiel (products / clients / suppliers). */
suspend fun PosRepository.exportCsv(type: String): String = withContext(Dispatchers.IO) {
    val sb = StringBuilder()
    when (type) {
        "products" -> {
            // Header column order must stay aligned with the values passed per product below.
            sb.append(Csv.row("nom", "type", "categorie", "prix", "stock", "code_barres", "unite")).append('\n')
            for (p in productDao.allOnce().sortedBy { it.name.lowercase() }) {
                sb.append(Csv.row(p.name, p.type, p.category, p.priceFcfa, p.stockQty, p.barcode, p.unit)).append('\n')
            }
        }
        "clients" -> {
            sb.append(Csv.row("nom", "telephone", "note", "solde")).append('\n')
            for (c in clientDao.allOnce().sortedBy { it.name.lowercase() }) {
                sb.append(Csv.row(c.name, c.phone, c.note, c.balanceFcfa)).append('\n')
            }
        }
        "suppliers" -> {
            sb.append(Csv.row("nom", "telephone", "note")).append('\n')
            for (s in supplierDao.allOnce().sortedBy { it.name.lowercase() }) {
                sb.append(Csv.row(s.name, s.phone, s.note)).append('\n')
            }
        }
        else -> throw IllegalArgumentException("Type inconnu : $type")
    }
    // Every row, header included, ends with a newline, so an empty table still yields just the
    // header line.
    sb.toString()
}
