/*
 * Room entity for the promotions table. Its product, quantity, price, percent and free-item fields
 * are nullable and default to null. dirty starts true, so a newly built row is marked unsynced
 * until set otherwise. As in Product, updatedAt sits outside the constructor and is reset by each
 * copy().
 */
package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "promotions")
data class Promotion(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val type: String = "qty_discount",
    val productId: Long? = null,
    val requiredQuantity: Int? = null,
    val promotionalPrice: Long? = null,
    val discountPercent: Int? = null,
    val freeProductId: Long? = null,
    val freeQuantity: Int? = null,
    val active: Boolean = true,
    val startsAt: Long? = null,
    val endsAt: Long? = null,
    val uuid: String? = null,
    val dirty: Boolean = true,
    val isPercent: Boolean = true,
    val value: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()
}
