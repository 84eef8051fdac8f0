/*
 * Exposes promotions and products as StateFlows shared the same way as on the products screen,
 * each empty until the repository emits, and launches promotion writes in viewModelScope without
 * reporting when they finish.
 */
package com.jalriro.businessmanager.ui.promotions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.Promotion
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PromotionsViewModel(private val repo: PosRepository) : ViewModel() {

    val promotions: StateFlow<List<Promotion>> = repo.promotions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** All products. */
    val products: StateFlow<List<Product>> = repo.products
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Saves the promotion as given, with none of the trimming that product saves get.
     */
    fun save(promo: Promotion) {
        viewModelScope.launch { repo.savePromotion(promo) }
    }

    fun toggleActive(promo: Promotion) {
        viewModelScope.launch {
            // copy leaves the given promo untouched, and the flipped flag is written as a save of
            // the whole promotion.
            repo.savePromotion(promo.copy(active = !promo.active))
        }
    }

    fun delete(promo: Promotion) {
        viewModelScope.launch { repo.deletePromotion(promo) }
    }
}
