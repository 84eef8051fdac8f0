/*
 * Room access for happy hours and their adjustments, which are read together as
 * HappyHourWithAdjustments. The queries do not themselves limit how many rows are active. activate
 * sets one flag and deactivateAll clears them all, so calling deactivateAll and then activate(id)
 * leaves exactly one active row. observeActive returns only the first active row SQLite finds.
 * Adjustments are replaced by calling clearAdjustments and then insertAdjustments. Sync uses the
 * dirty rule syncedAt = 0 or syncedAt < updatedAt.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.jalriro.businessmanager.data.HappyHour
import com.jalriro.businessmanager.data.HappyHourAdjustment
import com.jalriro.businessmanager.data.HappyHourWithAdjustments
import kotlinx.coroutines.flow.Flow

@Dao
interface HappyHourDao {

    @Transaction
    @Query("SELECT * FROM happy_hours ORDER BY active DESC, name ASC")
    fun observeAll(): Flow<List<HappyHourWithAdjustments>>

    @Transaction
    @Query("SELECT * FROM happy_hours WHERE active = 1 LIMIT 1")
    fun observeActive(): Flow<HappyHourWithAdjustments?>

    @Query("SELECT * FROM happy_hours WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): HappyHour?

    @Query("SELECT id FROM happy_hours WHERE uuid = :uuid LIMIT 1")
    suspend fun idOfUuid(uuid: String): Long?

    @Insert
    suspend fun insert(hh: HappyHour): Long

    @Query("SELECT * FROM happy_hours WHERE id = :id")
    suspend fun getHappyHour(id: Long): HappyHour?

    @Update
    suspend fun updateHappyHour(hh: HappyHour)

    @Insert
    suspend fun insertAdjustments(adj: List<HappyHourAdjustment>)

    /**
     * Clears the flag on every row; running it before activate(id) leaves only the chosen happy
     * hour active.
     */
    @Query("UPDATE happy_hours SET active = 0")
    suspend fun deactivateAll()

    @Query("UPDATE happy_hours SET active = 1 WHERE id = :id")
    suspend fun activate(id: Long)

    @Query("DELETE FROM happy_hour_adjustments WHERE happyHourId = :id")
    suspend fun clearAdjustments(id: Long)

    @Query("UPDATE happy_hours SET name = :name WHERE id = :id")
    suspend fun rename(id: Long, name: String)

    @Query("DELETE FROM happy_hours WHERE id = :id")
    suspend fun delete(id: Long)

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM happy_hours WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    @Transaction
    @Query("SELECT * FROM happy_hours WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyOnce(): List<HappyHourWithAdjustments>

    @Query("UPDATE happy_hours SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("UPDATE happy_hours SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)
}
