/*
 * Picks French user-facing wording from a business type string: "service" and "restaurant" get
 * their own terms, and any other value falls back to shop wording.
 */
package com.jalriro.businessmanager.ui

/**
 * Lexique par métier : libellés adaptés (Produit/Prestation, Vente/Commande)
 * à partir du businessType.
 */
object Lexicon {
    /**
     * Matching is exact, so "Service" or an empty string gets the default branch.
     */
    fun products(type: String): String = if (type == "service") "Prestations" else "Produits"
    fun product(type: String): String = if (type == "service") "Prestation" else "Produit"
    fun sales(type: String): String = when (type) {
        "service" -> "Prestations"
        "restaurant" -> "Commandes"
        else -> "Ventes"
    }

    fun newSale(type: String): String = when (type) {
        "service" -> "Nouvelle prestation"
        "restaurant" -> "Nouvelle commande"
        else -> "Nouvelle vente"
    }

    fun metierLabel(type: String): String = when (type) {
        "service" -> "Prestation de services"
        "restaurant" -> "Bar / Restaurant"
        else -> "Boutique"
    }
}
