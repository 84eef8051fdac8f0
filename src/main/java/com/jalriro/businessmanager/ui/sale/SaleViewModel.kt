/*
 * Holds the state of one point-of-sale sale, from cart to receipt. Product, client, happy-hour and
 * promotion flows from the repository become StateFlows that are only kept current while something
 * collects them. Cart quantities, keyed by product id, are combined with products and the active
 * happy hour into priced cart lines, then into the total and promo discount. checkout reads the
 * current values of these flows, works out discount, payments, credit and change, records the
 * sale, then publishes a receipt and resets the cart and client.
 */
package com.jalriro.businessmanager.ui.sale

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.Client
import com.jalriro.businessmanager.data.HappyHourPricing
import com.jalriro.businessmanager.data.HappyHourWithAdjustments
import com.jalriro.businessmanager.data.PaymentInput
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.PromotionEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SaleViewModel(private val repo: PosRepository) : ViewModel() {

    val products = repo.products.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val clients = repo.clients.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedClient = MutableStateFlow<Client?>(null)
    val selectedClient: StateFlow<Client?> = _selectedClient

    /**
     * Maps product id to quantity; changeQty keeps only positive quantities, so an entry never
     * holds zero.
     */
    private val cartQty = MutableStateFlow<Map<Long, Int>>(emptyMap())

    private val activeHappyHour = repo.activeHappyHour
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Ids with no matching product are dropped silently. Lines follow the map's insertion order
     * because changeQty rebuilds it with toMutableMap.
     */
    val cart: StateFlow<List<CartLine>> = combine(products, cartQty, activeHappyHour) { prods, map, hh ->
        map.mapNotNull { (id, qty) ->
            prods.find { it.id == id }?.let { CartLine(it.applyHappyHour(hh), qty) }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Gross total of the priced lines, before any promotion or manual discount.
     */
    val total = cart.map { lines -> lines.sumOf { it.lineTotal } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    private val activePromotions = repo.activePromotionsWithItems
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Réduction promos de la vente au panier actuel (avant remise manuelle). */
    val promoDiscount: StateFlow<Long> = combine(cart, activePromotions) { lines, promos ->
        PromotionEngine.computeDiscount(lines, promos)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    private val _receipt = MutableStateFlow<Receipt?>(null)
    val receipt: StateFlow<Receipt?> = _receipt

    /** True while a checkout is being recorded, so a second tap does not record the cart again. */
    private var checkingOut = false

    /**
     * Uses the first adjustment whose category matches, ignoring case. The same instance is
     * returned when the price does not change.
     */
    private fun Product.applyHappyHour(hh: HappyHourWithAdjustments?): Product {
        if (hh == null) return this
        val adj = hh.adjustments.firstOrNull { it.category.equals(category, ignoreCase = true) }
            ?: return this
        val newPrice = HappyHourPricing.adjust(priceFcfa, adj)
        return if (newPrice == priceFcfa) this else copy(priceFcfa = newPrice)
    }

    /**
     * The lookup runs in a coroutine; onResult gets the product name, or null when no product has
     * that barcode and nothing is added.
     */
    fun addByBarcode(code: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            val p = repo.getProductByBarcode(code)
            if (p != null) changeQty(p.id, 1)
            onResult(p?.name)
        }
    }

    fun addToCart(product: Product) = changeQty(product.id, 1)
    fun increment(productId: Long) = changeQty(productId, 1)
    fun decrement(productId: Long) = changeQty(productId, -1)
    /**
     * Turns the target into a delta, for example current 3 and target 1 gives -2; a target of 0 or
     * less removes the line.
     */
    fun setQuantity(productId: Long, quantity: Int) =
        changeQty(productId, quantity - (cartQty.value[productId] ?: 0))
    fun removeFromCart(productId: Long) {
        cartQty.value = cartQty.value.toMutableMap().apply { remove(productId) }
    }

    fun selectClient(client: Client?) { _selectedClient.value = client }

    fun clearCart() { cartQty.value = emptyMap() }

    /**
     * Builds a new map instead of mutating the current one, so the StateFlow sees a different
     * value and emits it.
     */
    private fun changeQty(productId: Long, delta: Int) {
        val m = cartQty.value.toMutableMap()
        val newQty = (m[productId] ?: 0) + delta
        if (newQty <= 0) m.remove(productId) else m[productId] = newQty
        cartQty.value = m
    }

    fun checkout(payments: List<PaymentInput>, discountFcfa: Long = 0L) {
        val lines = cart.value
        if (lines.isEmpty() || checkingOut) return
        val client = _selectedClient.value

        val subtotal = lines.sumOf { it.lineTotal }
        val promoApplied = PromotionEngine.computeDiscount(lines, activePromotions.value)
        // Manual discount is capped by what promotions leave. For example, subtotal 10000, promo
        // 1500 and requested 9000 give maxManual 8500, safeDiscount 10000 and totalNow 0; a
        // negative request becomes 0.
        val maxManual = (subtotal - promoApplied).coerceAtLeast(0L)
        val safeManual = discountFcfa.coerceIn(0L, maxManual)
        val safeDiscount = (safeManual + promoApplied).coerceIn(0L, subtotal)
        val totalNow = subtotal - safeDiscount

        // Paiements effectifs : si aucun mode n'est saisi (pavé à 0 / vierge),
        // c'est une vente payée en ESPÈCES pour le total net.
        // Sinon on ne garde que les lignes > 0.
        val effectivePayments: List<PaymentInput> = if (payments.sumOf { it.amountFcfa } <= 0L) {
            // With no positive amount entered, the whole net total counts as paid in cash.
            listOf(PaymentInput("especes", totalNow))
        } else {
            payments.filter { it.amountFcfa > 0L }
        }

        val totalTendered = effectivePayments.sumOf { it.amountFcfa }

        // ── Ardoise si la vente est partiellement payée par un client ──
        // Le reste (totalNow - totalTendered) va en crédit. Pas de rendu si crédit.
        val shortfall = totalNow - totalTendered
        // Only a selected client can carry the unpaid remainder as credit. For example, total 5000
        // with 3000 tendered gives credit 2000. Without a client, a short payment records nothing.
        if (client == null && shortfall > 0L) return
        val creditToApply = if (client != null && shortfall > 0L) shortfall else 0L
        // For example, 6000 tendered on a 5000 total gives change 1000; it is 0 whenever the
        // payment is short.
        val changeDue = (totalTendered - totalNow).coerceAtLeast(0L)

        // Set before launching and cleared on completion, whether recordSale returns or throws; if
        // it throws, no receipt is set and the cart and client stay.
        checkingOut = true
        viewModelScope.launch {
            repo.recordSale(
                cart = lines,
                payments = effectivePayments,
                discountFcfa = safeDiscount,
                clientId = client?.id,
                clientName = client?.name,
                creditFcfa = creditToApply,
            )
            // The receipt's discount holds only the manual part; the promotion amount is kept
            // separately in promo.
            _receipt.value = Receipt(
                lines = lines,
                subtotal = subtotal,
                discount = safeManual,
                total = totalNow,
                paid = totalTendered,
                change = changeDue,
                time = System.currentTimeMillis(),
                clientName = client?.name,
                credit = creditToApply,
                promo = promoApplied,
                payments = effectivePayments,
            )
            clearCart()
            _selectedClient.value = null
        }.invokeOnCompletion { checkingOut = false }
    }

    fun dismissReceipt() { _receipt.value = null }
}
