/*
 * Backs the purchase-order screens by turning the repository flows for orders, products and
 * suppliers into StateFlows that start empty and keep collecting for five seconds after the last
 * subscriber leaves. A single open-id state moves the screen between the list and the editor, and
 * current follows it, loading an order only for a positive id. Writes go through the repository
 * inside viewModelScope, so they are cancelled when the ViewModel is cleared.
 */
package com.jalriro.businessmanager.ui.procurement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalriro.businessmanager.data.DocLine
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.PurchaseOrder
import com.jalriro.businessmanager.data.Supplier

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/** Bons de commande + listes de référence + bon de commande ouvert. */
class PurchaseOrdersViewModel(private val repo: PosRepository) : ViewModel() {

    val orders: StateFlow<List<PurchaseOrder>> = repo.purchaseOrders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val products: StateFlow<List<Product>> = repo.products
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val suppliers: StateFlow<List<Supplier>> = repo.suppliers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Id du bon de commande ouvert : -1 = nouveau, >0 = modification, null = liste. */
    private val _openId = MutableStateFlow<Long?>(null)
    val openId: StateFlow<Long?> = _openId
    /**
     * flatMapLatest drops the previous order's flow on each id change, and both -1 (new) and null
     * give null; for example, open(7) then openNew() switches current from order 7 to null.
     */
    val current = _openId.flatMapLatest { id ->
        if (id != null && id > 0) repo.purchaseOrder(id) else flowOf(null)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun openNew() { _openId.value = -1L }
    fun open(id: Long) { _openId.value = id }
    fun close() { _openId.value = null }
    /** Tap on an order card: opens it in the editor. */
    fun purchaseOrderClick(order: PurchaseOrder) = open(order.id)
    /**
     * Reads a one-time snapshot of the id and does not report later changes the way openId does.
     */
    fun isCreating() = _openId.value == -1L

    /**
     * Supplier uuid and name are both passed as null when no supplier is chosen, and onDone runs
     * only after the repository call returns without throwing.
     */
    fun create(supplier: Supplier?, note: String?, expectedAt: Long?, lines: List<DocLine>, onDone: () -> Unit) {
        viewModelScope.launch {
            repo.createPurchaseOrder(supplier?.uuid, supplier?.name, note, expectedAt, lines)
            onDone()
        }
    }

    fun update(order: PurchaseOrder, supplier: Supplier?, note: String?, expectedAt: Long?,
               lines: List<DocLine>, onDone: () -> Unit) {
        viewModelScope.launch {
            repo.updatePurchaseOrder(order, supplier?.uuid, supplier?.name, note, expectedAt, lines)
            onDone()
        }
    }

    /**
     * Returns the launched Job so callers can wait for or cancel the write.
     */
    fun setStatus(order: PurchaseOrder, status: String): Job =
        viewModelScope.launch { repo.setPurchaseOrderStatus(order, status) }

    fun delete(id: Long): Job = viewModelScope.launch { repo.deletePurchaseOrder(id) }
}
