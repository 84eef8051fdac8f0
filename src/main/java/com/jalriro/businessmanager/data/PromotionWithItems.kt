package com.jalriro.businessmanager.data

/** Promotion avec ses articles de lot. */
data class PromotionWithItems(
    val promo: Promotion,
    val items: List<PromotionBundleItem>
)
