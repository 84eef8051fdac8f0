/*
 * Renders the body of one order card from an OpenOrderWithLines and sends taps back to
 * KitchenViewModel. The order and its lines are only read during composition. The only write is
 * model.setLineStatus, called with the line id and the status that KitchenStatus.next returns for
 * the line's current one. The row holds no local state, so a tap shows no change until new order
 * data arrives.
 */
package com.jalriro.businessmanager.ui.kitchen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.OpenOrderWithLines
import com.jalriro.businessmanager.ui.KitchenStatus
import com.jalriro.businessmanager.ui.theme.success
import com.jalriro.businessmanager.ui.theme.warn

// Contenu de la carte d'une commande : en-tête, lignes cliquables qui font
// avancer le statut cuisine, puis un texte d'aide.
@Composable
internal fun ColumnScope.OrderCardContent(
    order: OpenOrderWithLines,
    model: KitchenViewModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Nulls are skipped, and blank table labels and server names are dropped. For table "4",
        // no server and reference "R12", the header reads "Table 4 · R12". If nothing non-blank is
        // left, it falls back to "Commande".
        val header = listOfNotNull(
            order.order.tableLabel?.takeIf { it.isNotBlank() }?.let { "Table $it" },
            order.order.serverName?.takeIf { it.isNotBlank() },
            order.order.reference,
        ).joinToString(" · ").ifBlank { "Commande" }
        Text(header, fontWeight = FontWeight.Bold)

        order.lines.forEach { line ->
            val next = KitchenStatus.next(line.kitchenStatus)
            // Status codes are compared as raw strings, so any code other than these two gets the
            // secondary container colours.
            val (bg, fg) = when (line.kitchenStatus) {
                "pret" -> success to MaterialTheme.colorScheme.onPrimary
                "en_cours" -> warn to MaterialTheme.colorScheme.onPrimary
                else -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
            }
            // When next is null, the row still responds to taps but calls nothing on the model.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { next?.let { model.setLineStatus(line.id, it) } },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("${line.quantity} ×", fontWeight = FontWeight.Bold)
                // Weight 1 takes the remaining width, which pushes the status badge to the row's
                // right edge.
                Text(line.productName, modifier = Modifier.weight(1f))
                Surface(shape = RoundedCornerShape(7.dp), color = bg) {
                    Text(
                        KitchenStatus.label(line.kitchenStatus),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = fg,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Text(
            "Touchez un article pour changer son statut.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
