package com.jalriro.businessmanager.data

/**
 * Applique l'ajustement d'une happy hour à un prix unitaire.
 * - Si la catégorie n'a pas d'ajustement (null ou valeur 0) → prix inchangé (non impactée).
 * - Réduction : base - delta. Majoration : base + delta. Le résultat est borné à 0.
 * - "percentage" : delta = round(value * base / 100), avec value en pourcentage entier.
 * - Sinon : delta = value (montant fixe).
 */
object HappyHourPricing {
    fun adjust(base: Long, adj: HappyHourAdjustment?): Long {
        if (adj == null || adj.value <= 0) return base
        val delta = if (adj.mode == "percentage") {
            // Dividing by 100.0 keeps the fraction: 15% of 999 is 149.85, rounded to 150.
            Math.round(adj.value * base / 100.0)
        } else {
            adj.value
        }
        // Any type but majoration reduces; the floor stops negative prices.
        return (if (adj.type == "majoration") base + delta else base - delta).coerceAtLeast(0)
    }
}
