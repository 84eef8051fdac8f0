/*
 * Holds one unsaved invoice line, with its total worked out from quantity and price.
 */
package com.jalriro.businessmanager.data

data class InvoiceDraftLine(val description: String, val quantity: Int, val unitPriceFcfa: Long) {
    /**
     * Recomputed on each read, e.g. 3 × 1500 gives 4500.
     */
    val lineTotal: Long get() = quantity * unitPriceFcfa
}
