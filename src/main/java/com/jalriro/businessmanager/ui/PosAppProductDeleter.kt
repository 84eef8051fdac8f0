package com.jalriro.businessmanager.ui

import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.ui.products.ProductsViewModel

/**
 * Passes delete as a function value; each call forwards one product to productsVm.
 */
internal class PosAppProductDeleter(
    private val productsVm: ProductsViewModel
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        productsVm.delete(product)
    }
}
