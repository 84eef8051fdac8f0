package com.jalriro.businessmanager.data

// --- Ligne du panier d'encaissement ---
data class CartLine(val product: Product, val quantity: Int) {
    /**
     * The Long price keeps the product in Long. For example, 1500 × 3 = 4500.
     */
    val lineTotal: Long get() = product.priceFcfa * quantity
}
