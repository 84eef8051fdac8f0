/*
 * Room access to purchase orders, newest createdAt first, with the same sync queries as the other
 * tables. A row is dirty while syncedAt is 0 or behind updatedAt; markClean copies updatedAt into
 * syncedAt. getByUuid and deleteByUuid address a row by its server uuid.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalriro.businessmanager.data.PurchaseOrder
import kotlinx.coroutines.flow.Flow

@Dao
interface PurchaseOrderDao {

    @Query("SELECT * FROM purchase_orders ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<PurchaseOrder>>

    /** Suivi d'un BA. */
    @Query("SELECT * FROM purchase_orders WHERE id = :id")
    fun observeOne(id: Long): Flow<PurchaseOrder?>

    /**
     * With REPLACE, an order whose primary key already exists overwrites the old row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(order: PurchaseOrder): Long

    @Update
    suspend fun update(order: PurchaseOrder)

    /** Suppression d'un BA. */
    @Query("DELETE FROM purchase_orders WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Counts every purchase order, whatever its state.
     */
    @Query("SELECT COUNT(*) FROM purchase_orders")
    suspend fun count(): Int

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM purchase_orders WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM purchase_orders WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyOnce(): List<PurchaseOrder>

    @Query("SELECT * FROM purchase_orders WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): PurchaseOrder?

    @Query("UPDATE purchase_orders SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("UPDATE purchase_orders SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)

    @Query("DELETE FROM purchase_orders WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)
}
