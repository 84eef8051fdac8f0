package com.jalriro.businessmanager.data

/** Moteur de calcul des remises promotionnelles.
 *
 * Si plusieurs promotions s'appliquent à un même produit, leurs remises
 * s'**additionnent** (chaque promotion s'applique au produit concerné).
 * La remise totale est bornée entre 0 et le sous-total du panier.
 */
object PromotionEngine {

    fun computeDiscount(
        lines: List<CartLine>,
        promos: List<PromotionWithItems>,
        now: Long = System.currentTimeMillis()
    ): Long {
        if (lines.isEmpty() || promos.isEmpty()) return 0L

        // If a product appears on several lines, the last line's quantity and price win.
        val qtyByProduct = lines.associate { it.product.id to it.quantity }
        val priceByProduct = lines.associate { it.product.id to it.product.priceFcfa }

        val subtotal = lines.sumOf { it.lineTotal }
        var discount = 0L

        for (p in promos) {
            val promo = p.promo
            if (!promo.active) continue
            // Start and end are inclusive; a null bound leaves that side open.
            if (promo.startsAt != null && now < promo.startsAt) continue
            if (promo.endsAt != null && now > promo.endsAt) continue

            when (promo.type) {
                "direct_price" -> {
                    val pid = promo.productId ?: continue
                    val qty = qtyByProduct[pid] ?: 0
                    if (qty <= 0) continue
                    val unit = priceByProduct[pid] ?: 0L
                    val promoPrice = promo.promotionalPrice ?: continue
                    // Remise sur prix direct : (prix_normal - prix_promo) × qte
                    val saving = (unit - promoPrice).coerceAtLeast(0) * qty
                    discount += saving
                }

                "qty_discount" -> {
                    val pid = promo.productId ?: continue
                    val qty = qtyByProduct[pid] ?: 0
                    // A null or non-positive required quantity counts as 1, so the divisions below
                    // never divide by zero.
                    val required = (promo.requiredQuantity ?: 1).coerceAtLeast(1)
                    if (qty < required) continue
                    val unit = priceByProduct[pid] ?: 0L
                    val promoPrice = promo.promotionalPrice
                    if (promoPrice != null) {
                        // Prix promotionnel appliqué par lot de `required` unités
                        val applicable = (qty / required).toLong()
                        val full = (required * unit) - promoPrice
                        discount += full.coerceAtLeast(0) * applicable
                    } else {
                        val pct = promo.discountPercent ?: continue
                        // Integer division drops fractions, so 3 × 333 at 10% gives 99.
                        discount += (qty * unit) * pct / 100
                    }
                }

                "buy_x_get_y" -> {
                    val pid = promo.productId ?: continue
                    val qty = qtyByProduct[pid] ?: 0
                    if (qty <= 0) continue
                    val requiredX = (promo.requiredQuantity ?: 1).coerceAtLeast(1)
                    // A null free quantity defaults to 1; a negative one becomes 0.
                    val freeY = (promo.freeQuantity ?: 1).coerceAtLeast(0)
                    // Le produit gratuit peut être le même produit ou un autre.
                    val freePid = promo.freeProductId ?: pid
                    val freeUnitPrice = priceByProduct[freePid] ?: 0L
                    val freeQtyInCart = qtyByProduct[freePid] ?: 0
                    // Combien de fois la règle s'applique : sur le même produit, les unités
                    // offertes ne comptent pas parmi les X achetées.
                    val times = qty / (if (freePid == pid) requiredX + freeY else requiredX)
                    // Free units are capped at what the cart holds of the free product. Example:
                    // buy 2 get 1 with qty 6 of the same product gives 2 free, with qty 5 only 1.
                    val freeToApply = (times * freeY).coerceAtMost(freeQtyInCart)
                    discount += freeToApply * freeUnitPrice
                }

                "bundle" -> {
                    // Lot à prix fixe : remise = (prix normal du lot - prix promo) × nombre de lots complets.
                    val bundleItems = p.items
                    if (bundleItems.isEmpty()) continue
                    val promoPrice = promo.promotionalPrice ?: continue
                    // Calcule combien de fois le lot peut être appliqué.
                    var sets = Int.MAX_VALUE
                    var normalTotal = 0L
                    for (item in bundleItems) {
                        val qtyNeeded = item.quantity.coerceAtLeast(1)
                        val available = qtyByProduct[item.productId] ?: 0
                        // Complete sets are limited by the scarcest item; any missing product
                        // gives 0 sets.
                        sets = minOf(sets, available / qtyNeeded)
                        normalTotal += (priceByProduct[item.productId] ?: 0L) * qtyNeeded
                    }
                    if (sets in 1 until Int.MAX_VALUE) {
                        discount += (normalTotal - promoPrice).coerceAtLeast(0) * sets
                    }
                }
            }
        }
        // Summed promotions may exceed the subtotal, so the result is capped to it.
        return discount.coerceIn(0L, subtotal)
    }
}
