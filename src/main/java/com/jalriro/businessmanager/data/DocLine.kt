/*
 * Represents one document line and converts lists of lines to and from JSON arrays. parse accepts
 * either a quantity or a qty key and repairs bad values, and toJson writes both keys so either
 * reader succeeds.
 */
package com.jalriro.businessmanager.data

import org.json.JSONArray
import org.json.JSONObject

/** Une ligne commune aux documents : désignation, quantité, unité et
 *  prix unitaire en FCFA. */
data class DocLine(
    val name: String,
    val quantity: Double = 1.0,
    val unit: String = "unité",
    val unitPriceFcfa: Long = 0,
    val productUuid: String? = null
) {
    /**
     * Each line is rounded on its own. For example, 2.5 × 333 = 832.5 gives 833.
     */
    val lineTotal: Long get() = Math.round(quantity * unitPriceFcfa)

    companion object {
        fun parse(json: String?): List<DocLine> {
            if (json.isNullOrBlank()) return emptyList()
            // Any parsing exception discards the whole list rather than keeping the lines read so
            // far.
            return try {
                val a = JSONArray(json)
                (0 until a.length()).mapNotNull { i ->
                    val o = a.optJSONObject(i) ?: return@mapNotNull null
                    val name = o.optString("name")
                    // Entries that are not objects, or that have a blank name, are skipped.
                    if (name.isBlank()) return@mapNotNull null
                    // A quantity key takes precedence over qty.
                    val qty = when {
                        o.has("quantity") -> o.optDouble("quantity", 1.0)
                        o.has("qty") -> o.optDouble("qty", 1.0)
                        else -> 1.0
                    }
                    // Zero or negative quantities become 1.0, a blank unit becomes "unité", and an
                    // explicit null product_uuid stays null.
                    DocLine(name, if (qty <= 0) 1.0 else qty,
                        o.optString("unit").ifBlank { "unité" },
                        o.optLong("unit_price", 0L),
                        if (o.isNull("product_uuid")) null else o.optString("product_uuid").takeIf { it.isNotBlank() })
                }
            } catch (e: Exception) { emptyList() }
        }

        fun toJson(lines: List<DocLine>): String {
            val a = JSONArray()
            for (l in lines) {
                val o = JSONObject()
                o.put("kind", "product")
                o.put("item_type", "product")
                o.put("name", l.name)
                o.put("quantity", l.quantity); o.put("qty", l.quantity)
                o.put("unit", l.unit)
                o.put("unit_price", l.unitPriceFcfa)
                // The key is omitted entirely when the line has no product.
                if (l.productUuid != null) o.put("product_uuid", l.productUuid)
                a.put(o)
            }
            return a.toString()
        }

        // The result is a sum of per-line rounded totals, so it can differ from rounding the exact
        // overall sum.
        fun total(lines: List<DocLine>): Long = lines.sumOf { it.lineTotal }
    }
}
