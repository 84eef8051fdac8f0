package com.jalriro.businessmanager.ui

import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.ui.products.ProductsViewModel

/**
 * Passes delete as a function value; each call forwards one product to receiver.
 */
internal class PosAppProductDeleter(
    private val receiver: ProductsViewModel
) : Function1<Product, Unit> {
    override fun invoke(product: Product) {
        this.receiver.delete(product)
    }
}
