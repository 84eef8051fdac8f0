package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalriro.businessmanager.data.Client
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {

    /**
     * Queries here stamp updatedAt in milliseconds (strftime's whole seconds times 1000 plus the
     * milliseconds of '%f'), so a change made in the same second as the last sync is still dirty.
     */
    @Query("SELECT * FROM clients ORDER BY name ASC")
    fun observeAll(): Flow<List<Client>>

    @Query("SELECT * FROM clients ORDER BY name ASC")
    suspend fun allOnce(): List<Client>

    @Query("SELECT * FROM clients WHERE id = :id")
    suspend fun getById(id: Long): Client?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(client: Client): Long

    @Delete
    suspend fun delete(client: Client)

    /** Modification des infos fidèle — ne touche pas au solde ni au compteur. */
    @Query("UPDATE clients SET name = :name, phone = :phone, note = :note, updatedAt = (strftime('%s','now') * 1000 + CAST(substr(strftime('%f','now'), 4) AS INTEGER)) WHERE id = :id")
    suspend fun updateInfo(id: Long, name: String, phone: String?, note: String?)

    /** Ajoute (ou retire si négatif) un montant au solde d'avance. */
    @Query("UPDATE clients SET balance = balance + :delta, updatedAt = (strftime('%s','now') * 1000 + CAST(substr(strftime('%f','now'), 4) AS INTEGER)) WHERE id = :id")
    suspend fun addToBalance(id: Long, delta: Long)

    /** Clôture : avance restante remboursée + points crédités. */
    @Query("UPDATE clients SET balance = 0, points = points + :points, purchaseCount = purchaseCount + 1, totalSpent = totalSpent + :spent, updatedAt = (strftime('%s','now') * 1000 + CAST(substr(strftime('%f','now'), 4) AS INTEGER)) WHERE id = :id")
    suspend fun addPurchase(id: Long, points: Long, spent: Long)

    // ---- Synchro cloud / multi-caisses ----
    @Query("SELECT COUNT(*) FROM clients WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    /**
     * Dirty means never synced or edited since the last sync. The same check drives
     * observePendingCount.
     */
    @Query("SELECT * FROM clients WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyOnce(): List<Client>

    @Query("SELECT * FROM clients WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Client?

    @Query("UPDATE clients SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    /**
     * Sets syncedAt to the row's own updatedAt, not to now. applyPull does the same, so pulled
     * rows are not pushed back.
     */
    @Query("UPDATE clients SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)

    /**
     * Deleting a uuid that matches no row does nothing.
     */
    @Query("DELETE FROM clients WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)

    /** Données tirées du serveur : on recopie les infos et le solde. */
    @Query("UPDATE clients SET name = :name, phone = :phone, note = :note, balance = :balance, syncedAt = updatedAt WHERE uuid = :uuid")
    suspend fun applyPull(uuid: String, name: String, phone: String, note: String, balance: Long)
}
