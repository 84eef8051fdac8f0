/*
 * Turns the repository's product and category flows into StateFlows for the products screens and
 * passes reads, saves and deletes to PosRepository. Both StateFlows start as empty lists and keep
 * collecting for five seconds after the last collector leaves, so a brief screen rotation does not
 * restart the upstream flows. save cleans form input before writing, and every write is launched
 * in viewModelScope.
 */
package com.jalriro.businessmanager.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Product
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProductsViewModel(private val repo: PosRepository) : ViewModel() {

    val products: StateFlow<List<Product>> = repo.products
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val categories: StateFlow<List<String>> = repo.categories
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Suspends the caller instead of launching, and returns whatever repo.getProduct gives, null
     * included.
     */
    suspend fun load(id: Long): Product? = repo.getProduct(id)

    fun save(
        id: Long,
        name: String,
        priceFcfa: Long,
        stockQty: Int,
        trackStock: Boolean,
        category: String?,
        description: String?,
        photoPath: String?,
        createdAt: Long,
        type: String = "article",
        barcode: String? = null,
        unit: String = "piece",
        onSaved: () -> Unit = {}
    ) {
        // Fire-and-forget: callers hear of the write only through onSaved; it is cancelled if the
        // ViewModel is cleared.
        viewModelScope.launch {
            // Example: category " Drinks " is stored as "Drinks" and a blank barcode as null,
            // while createdAt 0 becomes the current time and any other value is kept; photoPath,
            // type and unit pass through untrimmed.
            repo.saveProduct(
                Product(
                    id = id,
                    name = name.trim(),
                    priceFcfa = priceFcfa,
                    stockQty = stockQty,
                    trackStock = trackStock,
                    category = category?.trim()?.takeIf { it.isNotBlank() },
                    type = type,
                    barcode = barcode?.trim()?.takeIf { it.isNotBlank() },
                    unit = unit,
                    description = description?.trim()?.takeIf { it.isNotBlank() },
                    photoPath = photoPath,
                    createdAt = if (createdAt == 0L) System.currentTimeMillis() else createdAt
                )
            )
            // The form closes once the row is written.
            onSaved()
        }
    }

    fun delete(product: Product) {
        viewModelScope.launch { repo.deleteProduct(product) }
    }
}
