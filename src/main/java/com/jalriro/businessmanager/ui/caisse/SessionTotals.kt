/*
 * Groups a session's sales total, sale count and cash total, each defaulting to zero.
 */
package com.jalriro.businessmanager.ui.caisse

data class SessionTotals(val totalSales: Long = 0, val salesCount: Int = 0, val cashSales: Long = 0)
