/*
 * Room data access for shopping lists and their items, with Flow reads that re-emit when the
 * tables change, plus one-shot suspend reads and writes. Lists come back newest `updatedAt` first,
 * so any write that sets `updatedAt` (closing, renaming, `touchList`) moves that list to the top.
 * Item writes never change the parent list's `updatedAt`; only `touchList` bumps the list after an
 * item edit.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.jalriro.businessmanager.data.ShoppingItem
import com.jalriro.businessmanager.data.ShoppingList
import com.jalriro.businessmanager.data.ShoppingListWithItems
import kotlinx.coroutines.flow.Flow

/**
 * Running each relation read inside a transaction keeps every row it returns consistent with the
 * others.
 */
@Dao
interface ShoppingDao {

    // ── Lists ───────────────────────────────────────────────────────────────

    @Transaction
    @Query("SELECT * FROM shopping_lists ORDER BY updatedAt DESC")
    fun observeLists(): Flow<List<ShoppingListWithItems>>

    /**
     * Emits null while no list has this id, for example after `deleteList` removes it.
     */
    @Transaction
    @Query("SELECT * FROM shopping_lists WHERE id = :id")
    fun observeList(id: Long): Flow<ShoppingListWithItems?>

    /**
     * Single read for code that needs the list once rather than a stream; returns null when the id
     * is unknown.
     */
    @Transaction
    @Query("SELECT * FROM shopping_lists WHERE id = :id")
    suspend fun getListOnce(id: Long): ShoppingListWithItems?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertList(list: ShoppingList): Long

    /**
     * `closedAt` and `updatedAt` get the same timestamp, which defaults to the time of the call;
     * an unknown id changes nothing.
     */
    @Query("UPDATE shopping_lists SET status = 'closed', closedAt = :at, updatedAt = :at WHERE id = :id")
    suspend fun closeList(id: Long, at: Long = System.currentTimeMillis())

    /**
     * Removes only the `shopping_lists` row; this query itself writes nothing to `shopping_items`.
     */
    @Query("DELETE FROM shopping_lists WHERE id = :id")
    suspend fun deleteList(id: Long)

    // ── Items ───────────────────────────────────────────────────────────────

    @Insert
    suspend fun insertItem(item: ShoppingItem): Long

    /**
     * Matches the row by primary key and overwrites every column from the given item.
     */
    @Update
    suspend fun updateItem(item: ShoppingItem)

    /**
     * Leaves `purchasePriceMinor` as it was, unlike `setCheckedWithPrice`.
     */
    @Query("UPDATE shopping_items SET checked = :checked WHERE id = :id")
    suspend fun setChecked(id: Long, checked: Boolean)

    /** Coche l'article comme acheté et enregistre aussitôt son prix d'achat :
     *  en FCFA, 0 = prix inconnu. */
    @Query("UPDATE shopping_items SET checked = :checked, purchasePriceMinor = :price WHERE id = :id")
    suspend fun setCheckedWithPrice(id: Long, checked: Boolean, price: Long)

    /** Prix d'un article déjà acheté. */
    @Query("UPDATE shopping_items SET purchasePriceMinor = :price WHERE id = :id")
    suspend fun setPrice(id: Long, price: Long)

    /** Renomme la liste et/ou change son emoji. */
    @Query("UPDATE shopping_lists SET name = :name, emoji = :emoji, updatedAt = :now WHERE id = :id")
    suspend fun renameList(id: Long, name: String, emoji: String, now: Long = System.currentTimeMillis())

    /**
     * An id with no row is a silent no-op.
     */
    @Query("DELETE FROM shopping_items WHERE id = :id")
    suspend fun deleteItem(id: Long)

    /** Retire les articles cochés de la liste active. */
    @Query("DELETE FROM shopping_items WHERE listId = :listId AND checked = 1")
    suspend fun clearChecked(listId: Long)

    /** Toute modification d'une liste la remonte en tête de l'écran des listes. */
    @Query("UPDATE shopping_lists SET updatedAt = :now WHERE id = :id")
    suspend fun touchList(id: Long, now: Long = System.currentTimeMillis())
}
