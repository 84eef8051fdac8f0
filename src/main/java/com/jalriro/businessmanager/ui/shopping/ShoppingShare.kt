package com.jalriro.businessmanager.ui.shopping

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.jalriro.businessmanager.data.Rayons
import com.jalriro.businessmanager.data.ShoppingListWithItems

/**
 * Partage de la liste de courses — texte WhatsApp structuré, groupé par rayon,
 * avec les prix FCFA et le statut pris/restant.
 */

internal fun trimQty(q: Double): String =
    if (q == q.toLong().toDouble()) "${q.toLong()}" else q.toString()

fun ShoppingListWithItems.toShareText(): String {
    val sb = StringBuilder()
    sb.append(list.emoji).append(" Liste de courses : ").append(list.name).append("\n")
    val byRayon = items.groupBy { it.category }
    // Rayons connus d'abord, puis les catégories inconnues
    val order = (Rayons.all + byRayon.keys.filterNot { it in Rayons.all }).distinct()
    for (rayon in order) {
        // Rayons without items are skipped, so no empty heading is printed.
        val group = (byRayon[rayon] ?: continue).sortedBy { it.name.lowercase() }
        sb.append("\n").append(rayon).append("\n")
        for (item in group) {
            // Whole quantities lose the decimal: 2.0 prints as "2", while 1.5 stays "1.5".
            val qty = trimQty(item.quantity)
            val unit = if (item.unit.isNotBlank()) " ${item.unit}" else ""
            sb.append("• ").append(qty).append(unit).append(" ").append(item.name)
            if (item.priceFcfa > 0) sb.append(" — ").append(item.priceFcfa).append(" FCFA")
            if (item.checked) sb.append(" ✅")
            sb.append("\n")
        }
    }
    if (totalPrice > 0) sb.append("\n").append("Total : ").append(totalPrice).append(" FCFA")
    if (total > 0) sb.append("\n").append(taken).append("/").append(total).append(" déjà pris")
    // Removes the newline left after the last item when no totals follow.
    return sb.toString().trimEnd()
}

/** Partage le texte directement dans WhatsApp (classique ou Business) si installé. */
fun shareToWhatsApp(context: Context, text: String) {
    val base = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // WhatsApp is tried before WhatsApp Business, and the first one that starts ends the function.
    for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
        try {
            // A copy per package keeps base free of a package, so the chooser below still lists
            // every app.
            context.startActivity(Intent(base).setPackage(pkg))
            return
        } catch (e: ActivityNotFoundException) { /* essaie le suivant */ }
    }
    // Repli : sélecteur du système
    try {
        context.startActivity(Intent.createChooser(base, "Envoyer la liste"))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Aucune application de partage disponible", Toast.LENGTH_LONG).show()
    }
}
