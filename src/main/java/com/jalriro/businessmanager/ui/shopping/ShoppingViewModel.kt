package com.jalriro.businessmanager.ui.shopping

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.DocLine
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.ShoppingItem
import com.jalriro.businessmanager.data.ShoppingListWithItems
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ShoppingViewModel(private val repo: PosRepository) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the upstream alive 5 s after the last subscriber leaves, so a
     * quick resubscribe does not restart it.
     */
    val lists: StateFlow<List<ShoppingListWithItems>> = repo.shoppingLists
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val products: StateFlow<List<Product>> = repo.products
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ---- Fermeture de liste reportee a l'ouverture de la caisse ----
    /** Id de la liste a cloturer, differe jusqu'a l'ouverture d'une caisse. */
    @Volatile private var pendingCloseListId: Long? = null

    /** Vrai si une caisse est ouverte. */
    val hasOpenSession: StateFlow<Boolean> = repo.currentSession
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * One buffer slot lets tryEmit succeed without suspending; with no subscriber the list name is
     * dropped.
     */
    private val _autoClosed = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /** Emis (nom de la liste) quand une liste differee a ete cloturee a l'ouverture de la caisse. */
    val autoClosed: SharedFlow<String> = _autoClosed

    init {
        // Des qu'une caisse s'ouvre (et qu'une liste a cloturer est en attente),
        // on cloture la liste avec son total.
        viewModelScope.launch {
            // StateFlow skips repeated values, so this reacts only when the value becomes true; a
            // request made while a session is already open waits for the next opening.
            hasOpenSession.collect { open ->
                if (open) {
                    val id = pendingCloseListId
                    if (id != null) {
                        // Cleared before the suspending calls so a later emission cannot close the
                        // same list twice; if the lookup returns null the request is dropped.
                        pendingCloseListId = null
                        val data = repo.getShoppingListOnce(id) ?: return@collect
                        // An already closed list is skipped and nothing is emitted on autoClosed.
                        if (data.list.closed) return@collect
                        repo.closeShoppingList(id, data.list.name, data.totalPrice)
                        _autoClosed.tryEmit(data.list.name)
                    }
                }
            }
        }
    }

    /** Marque une liste a cloturer a la prochaine ouverture de caisse. */
    fun requestCloseWhenCaisseOpens(listId: Long) { pendingCloseListId = listId }

    /** Id de la liste actuellement ouverte (null = pas de vue detail). */
    private val _openId = MutableStateFlow<Long?>(null)
    val openId: StateFlow<Long?> = _openId
    /**
     * flatMapLatest cancels the previous list's flow when the id changes; a null id yields null.
     */
    val current: StateFlow<ShoppingListWithItems?> = _openId
        .flatMapLatest { id -> if (id == null) flowOf(null) else repo.shoppingList(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun open(id: Long) { _openId.value = id }
    fun close() { _openId.value = null }

    fun createList(name: String, emoji: String, onCreated: (Long) -> Unit = {}) {
        viewModelScope.launch {
            val id = repo.createShoppingList(name, emoji)
            onCreated(id)
        }
    }

    fun renameList(id: Long, name: String, emoji: String) =
        viewModelScope.launch { repo.renameShoppingList(id, name, emoji) }

    fun deleteList(id: Long) = viewModelScope.launch { repo.deleteShoppingList(id) }

    fun addItem(listId: Long, name: String, quantity: Double, unit: String, category: String,
                productId: Long? = null, priceFcfa: Long = 0) =
        viewModelScope.launch { repo.addShoppingItem(listId, name, quantity, unit, category, productId, priceFcfa) }

    fun check(item: ShoppingItem, priceFcfa: Long) =
        viewModelScope.launch { repo.checkShoppingItem(item, priceFcfa) }

    fun uncheck(item: ShoppingItem) =
        viewModelScope.launch { repo.uncheckShoppingItem(item) }

    fun updateItem(item: ShoppingItem) =
        viewModelScope.launch { repo.updateShoppingItem(item) }

    fun deleteItem(item: ShoppingItem) =
        viewModelScope.launch { repo.deleteShoppingItem(item) }

    fun clearChecked(listId: Long) =
        viewModelScope.launch { repo.clearCheckedItems(listId) }

    /** Cloture la liste avec son total. Appelle onClosed(total). */
    fun closeList(data: ShoppingListWithItems, onClosed: (Long) -> Unit) {
        viewModelScope.launch {
            // The total comes from the passed snapshot, not from a fresh read.
            val total = data.totalPrice
            repo.closeShoppingList(data.list.id, data.list.name, total)
            onClosed(total)
        }
    }

    /** Transforme les articles du panier en un bon de commande libre. */
    fun toPurchaseOrder(data: ShoppingListWithItems, onDone: () -> Unit) {
        viewModelScope.launch {
            // Snapshot of the cached products; an item whose product is absent gets price 0 and a
            // null uuid.
            val prods = products.value
            val lines = data.items.map { si ->
                val p = si.productId?.let { pid -> prods.firstOrNull { it.id == pid } }
                DocLine(si.name, si.quantity, si.unit, p?.priceFcfa ?: 0L, p?.uuid)
            }
            // An empty list creates no order, but onDone is still called.
            if (lines.isNotEmpty()) {
                repo.createPurchaseOrder(null, null, "Depuis la liste : ${data.list.name}", null, lines)
            }
            onDone()
        }
    }
}
