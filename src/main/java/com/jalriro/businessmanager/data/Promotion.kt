package com.jalriro.businessmanager.data

/**
 * Every field after name has a default, so a Promotion can be built from name alone; createdAt is
 * read at construction.
 */
data class Promotion(
    val id: Long = 0,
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
    val createdAt: Long = System.currentTimeMillis()
)
