/*
 * Tallies rows created, updated and skipped during an import; all start at zero.
 */
package com.jalriro.businessmanager.data

data class ImportResult(val created: Int = 0, val updated: Int = 0, val skipped: Int = 0)
