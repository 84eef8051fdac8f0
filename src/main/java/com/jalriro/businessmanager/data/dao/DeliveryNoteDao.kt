/*
 * Room access to delivery notes, newest createdAt first, with the sync queries shared by the other
 * tables. dirtyOnce lists rows whose syncedAt is 0 or behind updatedAt. setUuid links a local row
 * to its server identity. markClean sets syncedAt to updatedAt after upload. getByUuid and
 * deleteByUuid address a row by its server uuid.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalriro.businessmanager.data.DeliveryNote
import kotlinx.coroutines.flow.Flow

@Dao
interface DeliveryNoteDao {

    @Query("SELECT * FROM delivery_notes ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DeliveryNote>>

    @Query("SELECT * FROM delivery_notes WHERE id = :id")
    fun observeOne(id: Long): Flow<DeliveryNote?>

    /**
     * With REPLACE, inserting a note whose primary key already exists deletes the old row and
     * writes the new one instead of failing, and the new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(note: DeliveryNote): Long

    @Update
    suspend fun update(note: DeliveryNote)

    @Query("SELECT COUNT(*) FROM delivery_notes")
    suspend fun count(): Int

    /** Suppression d'un BL. */
    @Query("DELETE FROM delivery_notes WHERE id = :id")
    suspend fun deleteById(id: Long)

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM delivery_notes WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM delivery_notes WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyOnce(): List<DeliveryNote>

    @Query("SELECT * FROM delivery_notes WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): DeliveryNote?

    @Query("UPDATE delivery_notes SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("UPDATE delivery_notes SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)

    @Query("DELETE FROM delivery_notes WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)
}
