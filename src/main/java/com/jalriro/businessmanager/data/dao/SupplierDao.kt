/*
 * Room access to suppliers, with a `dirty` flag marking rows not yet synced. Local edits set
 * `dirty = 1`, `dirtyOnce` gathers them, and `markClean` clears the flag after a push. `applyPull`
 * writes remote values with `dirty = 0`, and `uuid` links local rows to remote ones.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalriro.businessmanager.data.Supplier
import kotlinx.coroutines.flow.Flow

@Dao
interface SupplierDao {

    /**
     * NOCASE makes "alpha" sort before "Beta".
     */
    @Query("SELECT * FROM suppliers ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<Supplier>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(supplier: Supplier): Long

    @Query("UPDATE suppliers SET name = :name, phone = :phone, note = :note, dirty = 1 WHERE id = :id")
    suspend fun updateInfo(id: Long, name: String, phone: String?, note: String?)

    /**
     * Matches by primary key only.
     */
    @Delete
    suspend fun delete(supplier: Supplier)

    // ---- sync ----

    @Query("SELECT * FROM suppliers WHERE dirty = 1")
    suspend fun dirtyOnce(): List<Supplier>

    /**
     * Sorted by id so the order is the same on every read.
     */
    @Query("SELECT * FROM suppliers ORDER BY id ASC")
    suspend fun allOnce(): List<Supplier>

    /**
     * Null when no row carries this uuid.
     */
    @Query("SELECT * FROM suppliers WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Supplier?

    @Query("UPDATE suppliers SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    /**
     * Keyed by local id, not uuid.
     */
    @Query("UPDATE suppliers SET dirty = 0 WHERE id = :id")
    suspend fun markClean(id: Long)

    @Query("DELETE FROM suppliers WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)

    /**
     * Updates nothing when no local row has this uuid yet.
     */
    @Query("UPDATE suppliers SET name = :name, phone = :phone, note = :note, dirty = 0 WHERE uuid = :uuid")
    suspend fun applyPull(uuid: String, name: String, phone: String, note: String)

    /**
     * Re-emits the number of unsynced rows after each table change.
     */
    @Query("SELECT COUNT(*) FROM suppliers WHERE dirty = 1")
    fun observePendingCount(): Flow<Int>
}
