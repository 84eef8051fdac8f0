package com.jalriro.businessmanager.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One product line in a shopping list. [productId] links the line to a catalogued product (null for a
 * free-text line).
 */
@Entity(
    tableName = "shopping_items",
    foreignKeys = [ForeignKey(
        entity = ShoppingList::class,
        parentColumns = ["id"],
        childColumns = ["listId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("listId")],
)
/**
 * Deleting a list deletes its items through the cascade. The listId index serves that cascade and
 * per-list lookups, and every item must reference an existing list.
 */
data class ShoppingItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val listId: Long,
    val name: String,
    val quantity: Double = 1.0,
    val unit: String = "pièce",
    val category: String = "Autres",
    val productId: Long? = null,
    @ColumnInfo(name = "purchasePriceMinor") val priceFcfa: Long = 0,
    val checked: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
