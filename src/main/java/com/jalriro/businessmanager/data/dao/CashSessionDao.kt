/*
 * Room access for cash-register sessions and their cash movements, plus the queries the cloud sync
 * uses. The open session is the newest row with no closedAt. getCurrent, observeCurrent and
 * observeCurrentWithMovements all pick it with the same query, so if several sessions are left
 * open, only the most recently opened one is seen. A row needs syncing while syncedAt is 0 or
 * older than updatedAt. markClean copies updatedAt into syncedAt, so any later write that raises
 * updatedAt makes the row dirty again.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.jalriro.businessmanager.data.CashMovement
import com.jalriro.businessmanager.data.CashSession
import com.jalriro.businessmanager.data.CashSessionWithMovements
import kotlinx.coroutines.flow.Flow

@Dao
interface CashSessionDao {

    @Insert
    suspend fun insert(session: CashSession): Long

    @Insert
    suspend fun insertMovement(movement: CashMovement): Long

    @Update
    suspend fun update(session: CashSession)

    /**
     * Returns null when every session has a closedAt, meaning no session is open.
     */
    @Query("SELECT * FROM cash_sessions WHERE closedAt IS NULL ORDER BY openedAt DESC LIMIT 1")
    suspend fun getCurrent(): CashSession?

    @Query("SELECT * FROM cash_sessions WHERE closedAt IS NULL ORDER BY openedAt DESC LIMIT 1")
    fun observeCurrent(): Flow<CashSession?>

    @Query("SELECT * FROM cash_sessions ORDER BY openedAt DESC")
    fun observeAll(): Flow<List<CashSession>>

    @Query("SELECT * FROM cash_movements WHERE sessionId = :sessionId ORDER BY timestamp DESC")
    fun observeMovements(sessionId: Long): Flow<List<CashMovement>>

    @Query("SELECT * FROM cash_movements WHERE sessionId = :sessionId ORDER BY timestamp DESC")
    suspend fun movementsFor(sessionId: Long): List<CashMovement>

    /**
     * COALESCE turns the NULL that SUM gives for a session with no CREDIT movement into 0, so the
     * result is never null; e.g. credits of 500 and 200 give 700. debitTotal works the same way
     * for DEBIT rows.
     */
    @Query("SELECT COALESCE(SUM(amount),0) FROM cash_movements WHERE sessionId = :sessionId AND type = 'CREDIT'")
    suspend fun creditTotal(sessionId: Long): Long

    @Query("SELECT COALESCE(SUM(amount),0) FROM cash_movements WHERE sessionId = :sessionId AND type = 'DEBIT'")
    suspend fun debitTotal(sessionId: Long): Long

    @Transaction
    @Query("SELECT * FROM cash_sessions WHERE closedAt IS NULL ORDER BY openedAt DESC LIMIT 1")
    fun observeCurrentWithMovements(): Flow<CashSessionWithMovements?>

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM cash_sessions WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM cash_sessions WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyOnce(): List<CashSession>

    /**
     * A session whose uuid column is NULL yields '' instead of null.
     */
    @Query("SELECT COALESCE(uuid,'') FROM cash_sessions WHERE id = :id")
    suspend fun uuidOf(id: Long): String

    @Query("UPDATE cash_sessions SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("SELECT * FROM cash_sessions WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): CashSession?

    @Query("UPDATE cash_sessions SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)
}
