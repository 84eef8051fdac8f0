/*
 * Counts notes and coins of each FCFA denomination in the till and adds up their value.
 */
package com.jalriro.businessmanager.data

/** Comptage de caisse : nombre de billets/pièces FCFA. */
data class CashCount(
    val bills10000: Int = 0,
    val bills5000: Int = 0,
    val bills2000: Int = 0,
    val bills1000: Int = 0,
    val coins500: Int = 0,
    val coins200: Int = 0,
    val coins100: Int = 0,
    val coins50: Int = 0,
    val coins25: Int = 0,
    val coins10: Int = 0,
    val coins5: Int = 0
) {
    /**
     * The Long literals make each product a Long; for example, two 10000 notes and three 25 coins
     * give 20075.
     */
    val total: Long
        get() = bills10000 * 10000L + bills5000 * 5000L + bills2000 * 2000L + bills1000 * 1000L +
            coins500 * 500L + coins200 * 200L + coins100 * 100L + coins50 * 50L + coins25 * 25L +
            coins10 * 10L + coins5 * 5L
}
