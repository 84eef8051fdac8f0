/*
 * Room access to the product catalogue, sorted by name, with the sync queries shared by the other
 * tables. Sales lower stock through decrementStock, which stamps updatedAt and so queues the
 * product for upload. applyPull copies server values over a local row and marks it clean in the
 * same statement.
 */
package com.jalriro.businessmanager.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalriro.businessmanager.data.Product
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {

    @Query("SELECT * FROM products ORDER BY name ASC")
    fun observeAll(): Flow<List<Product>>

    /** Catalogue en une passe. */
    @Query("SELECT * FROM products ORDER BY name ASC")
    suspend fun allOnce(): List<Product>

    /**
     * Rows whose category is '' or NULL are left out, because NULL <> '' is not true, and DISTINCT
     * lists each category name once.
     */
    @Query("SELECT DISTINCT category FROM products WHERE category <> '' ORDER BY category ASC")
    fun observeCategories(): Flow<List<String>>

    @Query("SELECT * FROM products WHERE id = :id")
    suspend fun getById(id: Long): Product?

    @Query("SELECT * FROM products WHERE barcode = :barcode LIMIT 1")
    suspend fun getByBarcode(barcode: String): Product?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(product: Product): Long

    @Update
    suspend fun update(product: Product)

    @Delete
    suspend fun delete(product: Product)

    /** Stock vendu en caisse : un produit suivi (targetStock) s'arrête à zéro,
     *  les autres peuvent passer négatifs. */
    @Query("UPDATE products SET stock = CASE WHEN targetStock = 1 AND stock - :qty < 0 THEN 0 ELSE stock - :qty END, updatedAt = (strftime('%s','now') * 1000) WHERE id = :id")
    suspend fun decrementStock(id: Long, qty: Int)

    // ---- Synchro cloud ----
    @Query("SELECT COUNT(*) FROM products WHERE syncedAt = 0 OR syncedAt < updatedAt")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM products WHERE syncedAt = 0 OR syncedAt < updatedAt")
    suspend fun dirtyOnce(): List<Product>

    @Query("SELECT COALESCE(uuid,'') FROM products WHERE id = :id")
    suspend fun uuidOf(id: Long): String

    @Query("UPDATE products SET uuid = :uuid WHERE id = :id")
    suspend fun setUuid(id: Long, uuid: String)

    @Query("UPDATE products SET syncedAt = updatedAt WHERE id = :id")
    suspend fun markClean(id: Long)

    @Query("SELECT * FROM products WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Product?

    @Query("DELETE FROM products WHERE uuid = :uuid")
    suspend fun deleteByUuid(uuid: String)

    /** Données tirées du serveur : le serveur fait foi. */
    @Query("UPDATE products SET name = :name, price = :price, stock = :stock, category = :category, type = :type, barcode = :barcode, unit = :unit, description = :description, syncedAt = updatedAt WHERE uuid = :uuid")
    suspend fun applyPull(uuid: String, name: String, price: Long, stock: Int, category: String, type: String, barcode: String, unit: String, description: String)
}
