package com.jalriro.businessmanager.data

import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

class PosRepository {
    val products: Flow<List<Product>>
    val clients: Flow<List<Client>>
    val suppliers: Flow<List<Supplier>>
    val promotions: Flow<List<Promotion>>
    val invoices: Flow<List<InvoiceWithLines>>
    val openOrders: Flow<List<OpenOrderWithLines>>
    val sessions: Flow<List<CashSession>>
    val servers: Flow<List<Server>>

    data class PullResult(
        val products: Int,
        val clients: Int,
        val sales: Int,
        val suppliers: Int,
        val openOrders: Int,
        val promotions: Int,
        val invoices: Int,
        val deleted: Int,
        val serverTime: Long
    )

    /**
     * sessions and servers default to 0, so they can be omitted when building a result.
     */
    data class SyncResult(
        val products: Int,
        val clients: Int,
        val sales: Int,
        val suppliers: Int,
        val openOrders: Int,
        val promotions: Int,
        val invoices: Int,
        val sessions: Int = 0,
        val servers: Int = 0
    )
}

// Reads a string value, treating JSON null and blank strings as absent.
private fun JSONObject.pUuid(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Missing keys and JSON null both give null; a present non-numeric value still becomes 0 through
 * optInt, so null means absent only.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key)

/**
 * Same rule as intOrNull, for long values.
 */
private fun JSONObject.longOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key)
