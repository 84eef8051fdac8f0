/*
 * Room access for promotions and their bundle items, with the sync queries shared by the other
 * tables. observeActiveWithItems loads each active promotion together with its items inside a
 * transaction. Bundle items are replaced by calling deleteBundleItems and then insertBundleItems
 * for the promotion id.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.jalriro.businessmanager.data.Promotion
import com.jalriro.businessmanager.data.PromotionBundleItem
import com.jalriro.businessmanager.data.PromotionWithItems
import kotlinx.coroutines.flow.Flow

@Dao
interface PromotionDao {

    /**
     * active DESC puts active promotions (1) before inactive ones (0), then sorts by name within
     * each group.
     */
    @Query("SELECT * FROM promotions ORDER BY active DESC, name ASC")
    fun observeAll(): Flow<List<Promotion>>

    @Query("SELECT * FROM promotions WHERE active = 1 ORDER BY name ASC")
    fun observeActive(): Flow<List<Promotion>>

    @Transaction
    @Query("SELECT * FROM promotions WHERE active = 1")
    fun observeActiveWithItems(): Flow<List<PromotionWithItems>>

    @Insert
    suspend fun insert(promotion: Promotion): Long

    @Update
    suspend fun update(promotion: Promotion)

    @Delete
    suspend fun delete(promotion: Promotion)

    @Insert
    suspend fun insertBundleItems(items: List<PromotionBundleItem>)

    /**
     * Removes only the items of this promotion; the promotion row itself stays.
     */
    @Query("DELETE FROM promotion_bundle_items WHERE promotionId = :promotionId")
    suspend fun deleteBundleItems(promotionId: Long)

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM promotions WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    /**
     * A promotion is dirty while syncedAt is 0 or behind updatedAt, and markClean copies updatedAt
     * into syncedAt.
     */
    @Query("SELECT * FROM promotions WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyOnce(): List<Promotion>

    @Query("UPDATE promotions SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("UPDATE promotions SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)

    @Query("SELECT * FROM promotions WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Promotion?

    @Query("DELETE FROM promotions WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)
}
