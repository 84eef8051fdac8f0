package com.jalriro.businessmanager.ui.openorders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.Client
import com.jalriro.businessmanager.data.HappyHourPricing
import com.jalriro.businessmanager.data.HappyHourWithAdjustments
import com.jalriro.businessmanager.data.OpenOrderWithLines
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.Server
import com.jalriro.businessmanager.data.Zone
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OpenOrdersViewModel(private val repo: PosRepository) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 seconds after the last collector
     * leaves, so a brief unsubscribe doesn't restart the query.
     */
    val openOrders = repo.openOrders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val products = repo.products
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val clients = repo.clients
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Staff and zones available for assigning an order.
    val servers = repo.servers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val zones = repo.zones
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // The order id currently open in the editor: 0 = new order, null = closed.
    private val _editingId = MutableStateFlow<Long?>(null)
    val editingId: StateFlow<Long?> = _editingId

    // ... and its full row, so the editor can show the order's queue / workflow
    // fields. Null = new order or editor closed.
    private val _editingOrder = MutableStateFlow<OpenOrderWithLines?>(null)
    val editingOrder: StateFlow<OpenOrderWithLines?> = _editingOrder

    private val _selectedClient = MutableStateFlow<Client?>(null)
    val selectedClient: StateFlow<Client?> = _selectedClient

    // productId -> qty for the cart being edited.
    private val cartQty = MutableStateFlow<Map<Long, Int>>(emptyMap())

    // The happy-hour window active right now, if any, so a line's price here
    // follows any active pricing override.
    private val activeHappyHour = repo.activeHappyHour
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Cart ids with no matching product in the current list are dropped, and prices are recomputed
     * whenever products or the happy-hour window change.
     */
    val cart = combine(products, cartQty, activeHappyHour) { list, qty, hh ->
        qty.mapNotNull { (id, q) ->
            list.find { it.id == id }?.let { CartLine(applyHappyHour(it, hh), q) }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val total = cart.map { lines -> lines.sumOf { it.lineTotal } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    // The product with its happy-hour price applied if its category has an active
    // rule right now; unchanged otherwise or during regular pricing.
    private fun applyHappyHour(p: Product, hh: HappyHourWithAdjustments?): Product {
        // The first adjustment whose category matches case-insensitively wins; with no active
        // window or no match the product comes back unchanged.
        val adj = hh?.adjustments?.firstOrNull { it.category.equals(p.category, ignoreCase = true) }
            ?: return p
        val newPrice = HappyHourPricing.adjust(p.priceFcfa, adj)
        // The same instance is returned when the adjusted price is equal, so unchanged lines keep
        // their product object.
        return if (newPrice == p.priceFcfa) p else p.copy(priceFcfa = newPrice)
    }

    // --- Editor open/close -------------------------------------------------

    fun newOrder() {
        _editingId.value = 0
        _editingOrder.value = null
        _selectedClient.value = null
        cartQty.value = emptyMap()
    }

    fun edit(o: OpenOrderWithLines) {
        _editingId.value = o.order.id
        _editingOrder.value = o
        // Match the saved contact back to the client list, if selectable.
        _selectedClient.value = clients.value.find { it.id == o.order.clientId }
        // Lines without a productId are left out of the cart. If two lines share a productId,
        // associate keeps the last one's quantity.
        cartQty.value = o.lines.filter { it.productId != null }
            .associate { it.productId!! to it.quantity }
    }

    fun closeEditor() {
        _editingId.value = null
        _editingOrder.value = null
        cartQty.value = emptyMap()
        _selectedClient.value = null
    }

    // --- Cart lines --------------------------------------------------------

    fun add(product: Product) = changeQty(product.id, +1)
    fun increment(productId: Long) = changeQty(productId, +1)
    fun decrement(productId: Long) = changeQty(productId, -1)
    fun removeLine(productId: Long) {
        cartQty.value = cartQty.value.toMutableMap().apply { remove(productId) }
    }
    fun selectClient(client: Client?) { _selectedClient.value = client }

    private fun changeQty(productId: Long, delta: Int) {
        val updated = cartQty.value.toMutableMap()
        val next = (updated[productId] ?: 0) + delta
        // A quantity reaching zero or below removes the entry, so the map never holds a
        // non-positive quantity.
        if (next <= 0) updated.remove(productId) else updated[productId] = next
        cartQty.value = updated
    }

    // --- Persist -----------------------------------------------------------

    /**
     * Save the open order. [dueDate] and [deposit] are stored with the order;
     * [jobStatus] its workflow state; the rest are the staff/zone/table assignment.
     * All default, so callers that don't set them pass null / 0.
     */
    fun save(
        dueDate: Long? = null,
        deposit: Long = 0,
        jobStatus: String? = null,
        serverUuid: String? = null,
        serverName: String? = null,
        tableLabel: String? = null,
        zoneUuid: String? = null,
        zoneName: String? = null
    ) {
        // This is the latest cart snapshot, which updates only while something collects cart.
        val lines = cart.value
        // An empty cart is not persisted. The editor just closes.
        if (lines.isEmpty()) { closeEditor(); return }
        // A null id is treated like 0, a new order.
        val id = _editingId.value ?: 0
        val client = _selectedClient.value
        // Ids, lines and client are read before launching, so edits made while saving don't change
        // what is stored.
        viewModelScope.launch {
            repo.saveOpenOrder(
                id, lines, client?.id, client?.name,
                dueDate, deposit, jobStatus,
                serverUuid, serverName, tableLabel, zoneUuid, zoneName
            )
            // The editor closes only after the save returns. If saveOpenOrder throws, it stays
            // open.
            closeEditor()
        }
    }

    /** Save then collect a payment for [amountPaidFcfa] in one step. */
    fun pay(
        amountPaidFcfa: Long,
        dueDate: Long? = null,
        deposit: Long = 0,
        jobStatus: String? = null,
        serverUuid: String? = null,
        serverName: String? = null,
        tableLabel: String? = null,
        zoneUuid: String? = null,
        zoneName: String? = null
    ) {
        val lines = cart.value
        // Unlike save, an empty cart leaves the editor open and records nothing.
        if (lines.isEmpty()) return
        val id = _editingId.value ?: 0
        val client = _selectedClient.value
        viewModelScope.launch {
            val savedId = repo.saveOpenOrder(
                id, lines, client?.id, client?.name,
                dueDate, deposit, jobStatus,
                serverUuid, serverName, tableLabel, zoneUuid, zoneName
            )
            // Payment uses the id returned by the save, so a new order (id 0) is paid under its
            // stored id.
            repo.payOpenOrder(savedId, amountPaidFcfa)
            closeEditor()
        }
    }

    /** Move an order forward in its job workflow. */
    fun advanceStatus(id: Long, status: String) {
        viewModelScope.launch { repo.advanceJobStatus(id, status) }
    }

    fun delete(id: Long) {
        viewModelScope.launch { repo.deleteOpenOrder(id) }
    }

    // Tickets asked for printing; the screen, which holds the context, prints each one.
    private val _printRequests = MutableSharedFlow<OpenOrderWithLines>(extraBufferCapacity = 1)
    val printRequests: SharedFlow<OpenOrderWithLines> = _printRequests

    fun printOrder(o: OpenOrderWithLines) { _printRequests.tryEmit(o) }
}
