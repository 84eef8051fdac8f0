package com.jalriro.businessmanager.data

import kotlin.jvm.internal.Ref

/**
 * Importe les lignes CSV (la première ligne étant l'en-tête) pour le type donné
 * (products / clients / suppliers) et incrémente les compteurs créés, mis à jour et ignorés.
 */
internal suspend fun importCsvRows(
    type: String, repository: PosRepository,
    lines: List<String>, sep: Char, skipped: Ref.IntRef, created: Ref.IntRef, updated: Ref.IntRef,
    headers: List<String>,
) = when (type) {
    /** Produits : matching sur le nom (insensible à la casse). */
    "products" -> {
        val dao = repository.productDao
        val existing = dao.allOnce().associateBy { it.name.lowercase() }
        for (line in lines.drop(1)) {
            val m = rowMap(headers, Csv.parseLine(line, sep))
            val name = m["nom"]?.trim().orEmpty()
            if (name.isEmpty()) { skipped.element++; continue }
            val old = existing[name.lowercase()]
            val p = (old ?: Product(name = name, priceFcfa = 0L)).copy(
                name = name,
                type = m["type"]?.takeIf { it.isNotBlank() } ?: old?.type ?: "article",
                category = m["categorie"]?.takeIf { it.isNotBlank() } ?: old?.category,
                priceFcfa = m["prix"]?.toLongOrNull() ?: old?.priceFcfa ?: 0L,
                stockQty = m["stock"]?.toIntOrNull() ?: old?.stockQty ?: 0,
                barcode = m["code_barres"]?.takeIf { it.isNotBlank() } ?: old?.barcode,
                unit = m["unite"]?.takeIf { it.isNotBlank() } ?: old?.unit ?: "piece",
                isService = old?.isService ?: false,
            )
            if (old == null) dao.insert(p) else dao.update(p); if (old == null) created.element++ else updated.element++
        }
    }
    /** Clients : matching sur le téléphone, à défaut sur le nom. Le solde initial est
     *  importé via la colonne "solde", à défaut "solde_credit". */
    "clients" -> {
        val dao = repository.clientDao
        val all = dao.allOnce()
        val byPhone = all.filter { !it.phone.isNullOrBlank() }.associateBy { it.phone!!.trim() }
        val byName = all.associateBy { it.name.lowercase() }
        for (line in lines.drop(1)) {
            val m = rowMap(headers, Csv.parseLine(line, sep))
            val name = m["nom"]?.trim().orEmpty()
            if (name.isEmpty()) { skipped.element++; continue }
            val phone = m["telephone"]?.takeIf { it.isNotBlank() }
            val note = m["note"]?.takeIf { it.isNotBlank() }
            val old = phone?.let { byPhone[it.trim()] } ?: byName[name.lowercase()]
            if (old == null) {
                val balance = m["solde"]?.toLongOrNull() ?: m["solde_credit"]?.toLongOrNull() ?: 0L
                dao.insert(Client(name = name, phone = phone, note = note, balanceFcfa = balance)); created.element++
            } else {
                dao.updateInfo(old.id, name, phone, note); updated.element++
            }
        }
    }
    /** Fournisseurs : matching sur le nom (insensible à la casse). */
    "suppliers" -> {
        val dao = repository.supplierDao
        val byName = dao.allOnce().associateBy { it.name.lowercase() }
        for (line in lines.drop(1)) {
            val m = rowMap(headers, Csv.parseLine(line, sep))
            val name = m["nom"]?.trim().orEmpty()
            if (name.isEmpty()) { skipped.element++; continue }
            val phone = m["telephone"]?.takeIf { it.isNotBlank() }
            val note = m["note"]?.takeIf { it.isNotBlank() }
            val old = byName[name.lowercase()]
            if (old == null) {
                dao.insert(Supplier(name = name, phone = phone, note = note)); created.element++
            } else {
                dao.updateInfo(old.id, name, phone, note); updated.element++
            }
        }
    }
    else -> throw IllegalArgumentException("Type inconnu : $type")
}

/** Header name → cell value; a missing cell reads as an empty string. */
private fun rowMap(headers: List<String>, cells: List<String>): Map<String, String> =
    headers.mapIndexed { i, header -> header to (cells.getOrNull(i) ?: "") }.toMap()

/**
 * Imports one row already keyed by header through [importCsvRows]: true when created, false when
 * updated, null when skipped.
 */
internal suspend fun PosRepository.importCsvRow(type: String, row: Map<String, String>): Boolean? {
    val skipped = Ref.IntRef(); val created = Ref.IntRef(); val updated = Ref.IntRef()
    importCsvRows(type, this, listOf("", Csv.row(*row.values.toTypedArray())), Csv.SEP, skipped, created, updated, row.keys.toList())
    return if (created.element > 0) true else if (updated.element > 0) false else null
}
