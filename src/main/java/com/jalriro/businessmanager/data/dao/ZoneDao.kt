/*
 * Room access to zones, which are soft-deleted through an `active` flag rather than removed.
 * `deactivate` keeps the row but marks it dirty, so the removal is synced like any rename.
 * Active-only and full lists are both sorted by id, and the dirty/uuid fields drive syncing.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalriro.businessmanager.data.Zone
import kotlinx.coroutines.flow.Flow

@Dao
interface ZoneDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(zone: Zone): Long

    /**
     * Inactive zones are left out but remain in the table.
     */
    @Query("SELECT * FROM zones WHERE active = 1 ORDER BY id")
    fun observeActive(): Flow<List<Zone>>

    @Query("SELECT * FROM zones ORDER BY id")
    fun observeAll(): Flow<List<Zone>>

    /**
     * Writes the `dirty` value carried by the given zone as-is.
     */
    @Update
    suspend fun update(zone: Zone)

    @Query("UPDATE zones SET name = :name, dirty = 1 WHERE id = :id")
    suspend fun rename(id: Long, name: String)

    /**
     * Sets `dirty = 1` so the deactivation is pushed like an edit.
     */
    @Query("UPDATE zones SET active = 0, dirty = 1 WHERE id = :id")
    suspend fun deactivate(id: Long)

    // ---- sync ----

    @Query("SELECT * FROM zones WHERE dirty = 1")
    suspend fun dirtyOnce(): List<Zone>

    /**
     * Null when no zone carries this uuid.
     */
    @Query("SELECT * FROM zones WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Zone?

    @Query("SELECT uuid FROM zones WHERE id = :id LIMIT 1")
    suspend fun uuidOf(id: Long): String?

    @Query("UPDATE zones SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("UPDATE zones SET dirty = 0 WHERE id = :id")
    suspend fun markClean(id: Long)

    /**
     * A remote `active` value can hide or restore a zone; writing `dirty = 0` keeps this change
     * from being pushed back.
     */
    @Query("UPDATE zones SET name = :name, active = :active, dirty = 0 WHERE uuid = :uuid")
    suspend fun applyPull(uuid: String, name: String, active: Boolean)

    /**
     * Counts zones still waiting to sync.
     */
    @Query("SELECT COUNT(*) FROM zones WHERE dirty = 1")
    fun observePendingCount(): Flow<Int>
}
