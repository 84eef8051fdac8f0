/*
 * Room entity holding one product and its per-set quantity in a promotion bundle, keyed by
 * promotionId.
 */
package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "promotion_bundle_items")
data class PromotionBundleItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val promotionId: Long,
    val productId: Long,
    val quantity: Int
)
