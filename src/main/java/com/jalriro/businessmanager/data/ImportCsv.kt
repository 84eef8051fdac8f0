package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Import CSV — analyse l'en-tête, puis traite toutes les lignes de données en une seule transaction.
 * - Les lignes vides sont ignorées, le BOM de l'en-tête est retiré.
 */
suspend fun PosRepository.importCsvBlock(content: String, type: String): ImportResult = withContext(Dispatchers.IO) {
    val lines = content.split(Regex("\r\n|\n|\r")).filter { it.isNotBlank() }
    if (lines.isEmpty()) return@withContext ImportResult()

    val headerLine = lines.first().removePrefix("\uFEFF")
    val sep = Csv.detectSep(headerLine)
    val headers = Csv.parseLine(headerLine, sep).map { Csv.key(it) }

    // Nom d'en-tête → valeur de la cellule (chaîne vide si la cellule manque)
    fun rowMap(cells: List<String>): Map<String, String> =
        headers.mapIndexed { i, header -> header to (cells.getOrNull(i) ?: "") }.toMap()

    var created = 0
    var updated = 0
    var skipped = 0
    db.withTransaction {
        for (line in lines.drop(1)) {
            val row = rowMap(Csv.parseLine(line, sep))
            when (importCsvRow(type, row)) {
                true -> created++
                false -> updated++
                null -> skipped++
            }
        }
    }
    ImportResult(created, updated, skipped)
}
