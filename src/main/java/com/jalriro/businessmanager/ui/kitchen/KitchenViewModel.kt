/*
 * Shares the repository's open orders as UI state and forwards kitchen status changes for single
 * order lines to the repository.
 */
package com.jalriro.businessmanager.ui.kitchen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.OpenOrderWithLines
import com.jalriro.businessmanager.data.PosRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class KitchenViewModel(private val repo: PosRepository) : ViewModel() {
    /**
     * Emits an empty list until the repository delivers, and stops collecting 5000 ms after the
     * last collector leaves.
     */
    val orders: StateFlow<List<OpenOrderWithLines>> = repo.openOrders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setLineStatus(lineId: Long, status: String) {
        viewModelScope.launch { repo.setLineKitchenStatus(lineId, status) }
    }
}
