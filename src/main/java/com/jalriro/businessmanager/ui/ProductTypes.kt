package com.jalriro.businessmanager.ui

object ProductTypes {
    /** Types lus par le formulaire produit ; l'article de boutique est le bien physique. */
    const val TYPE_PHYSICAL = "article"
    const val TYPE_DIGITAL = "digital"
    const val TYPE_SERVICE = "service"

    /** Types de produit proposés selon le métier. */
    fun available(businessType: String): List<String> = when (businessType) {
        "restaurant" -> listOf("boisson", "repas", "autre")
        "service" -> listOf("service")
        else -> listOf("article")
    }

    /**
     * Never throws, as every branch of available() is non-empty; restaurant defaults to "boisson",
     * others to their single type.
     */
    fun default(businessType: String): String = available(businessType).first()

    fun label(type: String): String = when (type) {
        "boisson" -> "Boisson"
        "repas" -> "Repas"
        "service" -> "Prestation"
        "autre" -> "Autre"
        else -> "Article"
    }
}
