package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CSV 가져오기 — 헤더를 파싱한 뒤 모든 데이터 행을 한 트랜잭션으로 처리.
 * - 빈 줄은 무시하고, 헤더의 BOM은 제거.
 */
suspend fun PosRepository.importCsvBlock(content: String, type: String): ImportResult = withContext(Dispatchers.IO) {
    val lines = content.split(Regex("\r\n|\n|\r")).filter { it.isNotBlank() }
    if (lines.isEmpty()) return@withContext ImportResult()

    val headerLine = lines.first().removePrefix("\uFEFF")
    val sep = Csv.detectSep(headerLine)
    val headers = Csv.parseLine(headerLine, sep).map { Csv.key(it) }

    // 헤더 이름 → 셀 값 (셀이 모자라면 빈 문자열)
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
