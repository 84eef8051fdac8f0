/*
 * Room access for sales with their lines and payments. Unlike the other tables, sync relies on a
 * boolean synced column rather than timestamps: unsyncedWithLines returns the pending sales, and
 * markSynced sets the flag once a sale has been uploaded. Every session and period aggregate
 * leaves out sales whose type is 'REFUND'.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.jalriro.businessmanager.data.Sale
import com.jalriro.businessmanager.data.SaleLine
import com.jalriro.businessmanager.data.SalePayment
import com.jalriro.businessmanager.data.SaleWithLines
import kotlinx.coroutines.flow.Flow

@Dao
interface SaleDao {

    @Insert
    suspend fun insertSale(sale: Sale): Long

    @Insert
    suspend fun insertLines(lines: List<SaleLine>)

    @Insert
    suspend fun insertPayments(payments: List<SalePayment>)

    // ---- Ventes avec lignes ----
    @Transaction
    @Query("SELECT * FROM sales WHERE synced = 0 ORDER BY timestamp ASC")
    suspend fun unsyncedWithLines(): List<SaleWithLines>

    @Transaction
    @Query("SELECT * FROM sales ORDER BY timestamp DESC")
    fun observeSalesWithLines(): Flow<List<SaleWithLines>>

    @Transaction
    @Query("SELECT * FROM sales WHERE sessionId = :sessionId ORDER BY timestamp DESC")
    fun observeBySession(sessionId: Long): Flow<List<SaleWithLines>>

    @Transaction
    @Query("SELECT * FROM sales WHERE uuid = :uuid LIMIT 1")
    suspend fun getWithLinesByUuid(uuid: String): SaleWithLines?

    // ---- Agrégats simples ----
    @Query("SELECT COALESCE(SUM(total),0) FROM sales WHERE sessionId = :sessionId AND type != 'REFUND'")
    fun observeSessionTotal(sessionId: Long): Flow<Long>

    @Query("SELECT COUNT(*) FROM sales WHERE sessionId = :sessionId AND type != 'REFUND'")
    fun observeSessionCount(sessionId: Long): Flow<Int>

    /**
     * The bound is inclusive: a sale stamped exactly at since is counted.
     */
    @Query("SELECT COUNT(*) FROM sales WHERE timestamp >= :since AND type != 'REFUND'")
    fun observeCountSince(since: Long): Flow<Int>

    @Query("SELECT COALESCE(SUM(total),0) FROM sales WHERE sessionId = :sessionId AND type != 'REFUND'")
    suspend fun sessionTotalOnce(sessionId: Long): Long

    @Query("SELECT COUNT(*) FROM sales WHERE sessionId = :sessionId AND type != 'REFUND'")
    suspend fun sessionCountOnce(sessionId: Long): Int

    /**
     * Only the sale's own paymentMethod column is checked. A sale is counted in full or not at
     * all, whatever its SalePayment rows contain.
     */
    @Query("SELECT COALESCE(SUM(total),0) FROM sales WHERE paymentMethod = 'CASH' AND sessionId = :sessionId AND type != 'REFUND'")
    fun observeSessionCash(sessionId: Long): Flow<Long>

    @Query("SELECT COALESCE(SUM(total),0) FROM sales WHERE paymentMethod = 'CASH' AND sessionId = :sessionId AND type != 'REFUND'")
    suspend fun sessionCashOnce(sessionId: Long): Long

    @Query("SELECT COALESCE(SUM(total),0) FROM sales WHERE timestamp >= :since AND type != 'REFUND'")
    fun observeTotalSince(since: Long): Flow<Long>

    @Query("SELECT * FROM sale_payments WHERE saleId = :saleId")
    suspend fun paymentsForSale(saleId: Long): List<SalePayment>

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM sales WHERE synced = 0")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM sales WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Sale?

    @Query("UPDATE sales SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)

    @Query("UPDATE sales SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)
}
