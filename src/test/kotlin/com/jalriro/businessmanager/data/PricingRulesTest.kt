package com.jalriro.businessmanager.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** PromotionEngine and HappyHourPricing: the rules that set a sale's prices. */
class PricingRulesTest {
    private val water = Product(id = 1, name = "Eau", priceFcfa = 1000)
    private val bread = Product(id = 2, name = "Pain", priceFcfa = 300)

    private fun promo(type: String, vararg items: PromotionBundleItem, block: Promotion.() -> Promotion = { this }) =
        PromotionWithItems(Promotion(id = 9, name = "P", type = type).block(), items.toList())

    @Test
    fun quantityDiscountAppliesPerCompleteLotOrAsPercent() {
        val lot = promo("qty_discount") { copy(productId = 1, requiredQuantity = 2, promotionalPrice = 1500) }
        assertEquals(1000L, PromotionEngine.computeDiscount(listOf(CartLine(water, 5)), listOf(lot)))
        assertEquals(0L, PromotionEngine.computeDiscount(listOf(CartLine(water, 1)), listOf(lot)))
        val pct = promo("qty_discount") { copy(productId = 2, requiredQuantity = 3, discountPercent = 10) }
        assertEquals(90L, PromotionEngine.computeDiscount(listOf(CartLine(bread, 3)), listOf(pct)))
    }

    @Test
    fun buyXGetYIsCappedByWhatTheCartHolds() {
        val b2g1 = promo("buy_x_get_y") { copy(productId = 1, requiredQuantity = 2, freeQuantity = 1) }
        // On the same product the free unit comes on top of the two paid: 2 give none, 5 give one.
        assertEquals(0L, PromotionEngine.computeDiscount(listOf(CartLine(water, 2)), listOf(b2g1)))
        assertEquals(1000L, PromotionEngine.computeDiscount(listOf(CartLine(water, 5)), listOf(b2g1)))
        val other = promo("buy_x_get_y") { copy(productId = 1, requiredQuantity = 1, freeProductId = 2) }
        assertEquals(300L, PromotionEngine.computeDiscount(listOf(CartLine(water, 3), CartLine(bread, 1)), listOf(other)))
    }

    @Test
    fun bundleCountsCompleteSetsOnly() {
        val bundle = promo("bundle", PromotionBundleItem(promotionId = 9, productId = 1, quantity = 1),
            PromotionBundleItem(promotionId = 9, productId = 2, quantity = 2)) { copy(promotionalPrice = 1200) }
        // One set (1 water + 2 bread = 1600) for 1200; the third bread makes no second set.
        assertEquals(400L, PromotionEngine.computeDiscount(listOf(CartLine(water, 2), CartLine(bread, 3)), listOf(bundle)))
        assertEquals(0L, PromotionEngine.computeDiscount(listOf(CartLine(water, 2)), listOf(bundle)))
    }

    @Test
    fun inactiveOrOutOfDatePromotionsAreSkippedAndTheTotalIsCapped() {
        val now = 1_000_000L
        val direct = promo("direct_price") { copy(productId = 1, promotionalPrice = 0) }
        val lines = listOf(CartLine(water, 2))
        assertEquals(2000L, PromotionEngine.computeDiscount(lines, listOf(direct, direct), now))
        assertEquals(0L, PromotionEngine.computeDiscount(lines, listOf(promo("direct_price") { direct.promo.copy(active = false) }), now))
        assertEquals(0L, PromotionEngine.computeDiscount(lines, listOf(promo("direct_price") { direct.promo.copy(startsAt = now + 1) }), now))
        assertEquals(0L, PromotionEngine.computeDiscount(lines, listOf(promo("direct_price") { direct.promo.copy(endsAt = now - 1) }), now))
    }

    @Test
    fun happyHourAdjustsByRoundedPercentOrAmountAndNeverBelowZero() {
        fun adj(type: String, mode: String, value: Long) =
            HappyHourAdjustment(happyHourId = 1, category = "boisson", type = type, mode = mode, value = value)
        assertEquals(849L, HappyHourPricing.adjust(999, adj("reduction", "percentage", 15)))
        assertEquals(1250L, HappyHourPricing.adjust(1000, adj("majoration", "fixed", 250)))
        assertEquals(0L, HappyHourPricing.adjust(200, adj("reduction", "fixed", 500)))
        assertEquals(1000L, HappyHourPricing.adjust(1000, adj("reduction", "percentage", 0)))
        assertEquals(1000L, HappyHourPricing.adjust(1000, null))
    }
}
