/*
 * Room entity for one row of the products table, where the price, stock and trackStock properties
 * are stored under the columns price, stock and targetStock. Fields are read-only apart from
 * updatedAt, so an edit is a copy(), which keeps createdAt from the original but stamps a fresh
 * updatedAt. With id left at 0, Room assigns the key on insert.
 */
package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "products")
data class Product(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "price") val priceFcfa: Long,
    @ColumnInfo(name = "stock") val stockQty: Int = 0,
    @ColumnInfo(name = "targetStock") val trackStock: Boolean = true,
    val category: String? = null,
    val type: String = "article",
    val barcode: String? = null,
    val unit: String = "piece",
    val description: String? = null,
    val photoPath: String? = null,
    val uuid: String? = null,
    val synced: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val manualPrice: Boolean = false,
    val isService: Boolean = false,
    val active: Boolean = true,
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()

    /**
     * The type and unit fields hold these strings; the default unit "piece" is UNIT_PIECE.
     */
    companion object {
        const val TYPE_SERVICE = "service"
        const val UNIT_PIECE = "piece"
        const val UNIT_KG = "kg"
        const val UNIT_G = "g"
        const val UNIT_L = "l"
        const val UNIT_ML = "ml"
    }
}
