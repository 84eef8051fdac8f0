/*
 * Room access to the servers table, ordered by createdAt, with the sync queries shared by the
 * other tables. deactivate and rename stamp updatedAt with whole seconds times 1000, which makes
 * the row dirty for upload. A row is dirty while syncedAt is 0 or behind updatedAt.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalriro.businessmanager.data.Server
import kotlinx.coroutines.flow.Flow

@Dao
interface ServerDao {

    @Query("SELECT * FROM servers ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<Server>>

    @Query("SELECT * FROM servers WHERE active = 1 ORDER BY createdAt ASC")
    fun observeActive(): Flow<List<Server>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(server: Server): Long

    @Update
    suspend fun update(server: Server)

    /**
     * The row is not deleted: it stays in observeAll but drops out of observeActive.
     */
    @Query("UPDATE servers SET active = 0, updatedAt = (strftime('%s','now') * 1000) WHERE id = :id")
    suspend fun deactivate(id: Long)

    @Query("UPDATE servers SET name = :name, updatedAt = (strftime('%s','now') * 1000) WHERE id = :id")
    suspend fun rename(id: Long, name: String)

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM servers WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM servers WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyOnce(): List<Server>

    @Query("SELECT COALESCE(uuid,'') FROM servers WHERE id = :id")
    suspend fun uuidOf(id: Long): String

    @Query("UPDATE servers SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("UPDATE servers SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)

    @Query("SELECT * FROM servers WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Server?

    /** Données tirées du serveur. */
    @Query("UPDATE servers SET name = :name, active = :active, syncedAt = updatedAt WHERE uuid = :uuid")
    suspend fun applyPull(uuid: String, name: String, active: Boolean)
}
