/*
 * Room access for open orders and their lines. An order is listed by observeActiveWithLines until
 * markClosed sets its status to CLOSED and records the amount paid. Lines are replaced by calling
 * deleteLinesFor and then insertLines. For sync, an order travels with its lines:
 * dirtyWithLinesOnce returns orders whose syncedAt is 0 or behind updatedAt. A change that touches
 * only a line must therefore go through markDirtyByLine so that its parent order is picked up.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.jalriro.businessmanager.data.OpenOrder
import com.jalriro.businessmanager.data.OpenOrderLine
import com.jalriro.businessmanager.data.OpenOrderWithLines
import kotlinx.coroutines.flow.Flow

@Dao
interface OpenOrderDao {

    /**
     * Active means any status other than 'CLOSED'; the most recently updated orders come first.
     */
    @Transaction
    @Query("SELECT * FROM open_orders WHERE status != 'CLOSED' ORDER BY updatedAt DESC")
    fun observeActiveWithLines(): Flow<List<OpenOrderWithLines>>

    @Transaction
    @Query("SELECT * FROM open_orders WHERE id = :id")
    suspend fun getWithLines(id: Long): OpenOrderWithLines?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrder(order: OpenOrder): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLines(lines: List<OpenOrderLine>)

    @Query("DELETE FROM open_order_lines WHERE orderId = :orderId")
    suspend fun deleteLinesFor(orderId: Long)

    @Query("DELETE FROM open_orders WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * updatedAt becomes the current time in whole seconds times 1000; e.g. a clock at 42.73 s
     * gives 42000. This also makes the order dirty for sync.
     */
    @Query("UPDATE open_orders SET status = 'CLOSED', paidAmount = :paid, updatedAt = (strftime('%s','now') * 1000) WHERE id = :id")
    suspend fun markClosed(id: Long, paid: Long)

    /**
     * These header writes, like updateHeader and updateDossier below, leave updatedAt unchanged,
     * so they do not by themselves make the order dirty for sync.
     */
    @Query("UPDATE open_orders SET serverUuid = :serverUuid, serverName = :serverName, tableLabel = :tableLabel, zoneUuid = :zoneUuid, zoneName = :zoneName WHERE id = :id")
    suspend fun updateServerTable(id: Long, serverUuid: String?, serverName: String?, tableLabel: String?, zoneUuid: String?, zoneName: String?)

    @Query("UPDATE open_orders SET clientId = :clientId, clientName = :clientName, total = :total WHERE id = :id")
    suspend fun updateHeader(id: Long, clientId: Long?, clientName: String?, total: Long)

    // ---- Dossier client ----
    @Query("UPDATE open_orders SET dueDate = :dueDate, deposit = :deposit, jobStatus = :jobStatus WHERE id = :id")
    suspend fun updateDossier(id: Long, dueDate: Long?, deposit: Long, jobStatus: String?)

    @Query("UPDATE open_order_lines SET kitchenStatus = :status WHERE id = :lineId")
    suspend fun setLineKitchenStatus(lineId: Long, status: String)

    @Query("UPDATE open_orders SET jobStatus = :status WHERE id = :id")
    suspend fun setJobStatus(id: Long, status: String)

    // ---- Synchro cloud ----
    @Query("UPDATE open_orders SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Transaction
    @Query("SELECT * FROM open_orders WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyWithLinesOnce(): List<OpenOrderWithLines>

    @Query("UPDATE open_orders SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)

    /** Modif d'une ligne : on salit l'en-tête pour que la ligne re-synchronise. */
    @Query("UPDATE open_orders SET localUpdatedAt = (strftime('%s','now') * 1000), updatedAt = (strftime('%s','now') * 1000) WHERE id = (SELECT orderId FROM open_order_lines WHERE id = :lineId)")
    suspend fun markDirtyByLine(lineId: Long)

    @Query("SELECT * FROM open_orders WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): OpenOrder?

    @Query("DELETE FROM open_orders WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)

    @Query("SELECT COUNT(*) FROM open_orders WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>
}
