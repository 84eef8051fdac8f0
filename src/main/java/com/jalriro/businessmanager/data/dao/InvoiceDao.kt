/*
 * Room access for invoices and their lines, plus invoice numbering and the sync queries shared by
 * the other tables. The list is ordered through SQLite datetime(date), so dates stored as text
 * sort chronologically, newest first.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.jalriro.businessmanager.data.Invoice
import com.jalriro.businessmanager.data.InvoiceLine
import com.jalriro.businessmanager.data.InvoiceWithLines
import kotlinx.coroutines.flow.Flow

@Dao
interface InvoiceDao {

    @Transaction
    @Query("SELECT * FROM invoices ORDER BY datetime(date) DESC")
    fun observeAllWithLines(): Flow<List<InvoiceWithLines>>

    /**
     * The next number is the highest existing number plus 1, or 1 when the table is empty; e.g.
     * invoices numbered 1 to 41 give 42.
     */
    @Query("SELECT COALESCE(MAX(number), 0) + 1 FROM invoices")
    suspend fun nextNumber(): Long

    @Insert
    suspend fun insertInvoice(invoice: Invoice): Long

    @Insert
    suspend fun insertLines(lines: List<InvoiceLine>)

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM invoices WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    /**
     * An invoice counts as dirty when syncedAt is 0 or is behind updatedAt.
     */
    @Query("SELECT * FROM invoices WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyToSync(): List<Invoice>

    @Query("SELECT * FROM invoices WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Invoice?

    @Query("UPDATE invoices SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("UPDATE invoices SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)

    @Query("DELETE FROM invoices WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)
}
