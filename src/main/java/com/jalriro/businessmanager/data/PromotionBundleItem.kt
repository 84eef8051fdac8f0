package com.jalriro.businessmanager.data

/**
 * One product of a bundle promotion; the engine counts a quantity below 1 as 1.
 */
data class PromotionBundleItem(
    val id: Long = 0,
    val promotionId: Long,
    val productId: Long,
    val quantity: Int
)
