package com.jalriro.businessmanager.data

import androidx.room.Embedded
import androidx.room.Relation

/** Promotion avec ses articles de lot. */
data class PromotionWithItems(
    @Embedded val promo: Promotion,
    @Relation(parentColumn = "id", entityColumn = "promotionId")
    val items: List<PromotionBundleItem>
)
