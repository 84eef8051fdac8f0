package com.jalriro.businessmanager.data

/**
 * createdAt defaults to the clock time at construction, and copy() keeps the earlier value.
 */
data class Product(
    val id: Long = 0,
    val name: String,
    val priceFcfa: Long,
    val stockQty: Int = 0,
    val trackStock: Boolean = true,
    val category: String? = null,
    val type: String = "article",
    val barcode: String? = null,
    val unit: String = "piece",
    val description: String? = null,
    val photoPath: String? = null,
    val uuid: String? = null,
    val dirty: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        const val TYPE_SERVICE = "service"
        const val UNIT_PIECE = "piece"
        const val UNIT_KG = "kg"
        const val UNIT_G = "g"
        const val UNIT_L = "l"
        const val UNIT_ML = "ml"
    }
}
