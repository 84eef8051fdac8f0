/*
 * Renders the body of one open-order card as a single row. The left column shows the order label,
 * client and line count. Restaurant orders add a location line, and service jobs add a status
 * badge, a due date and a button that moves the job to its next status. The right side shows the
 * total and a print button. Both actions go to the view model: advanceStatus gets the order id and
 * the status from JobStatuses.next, and printOrder gets the whole order with its lines.
 */
package com.jalriro.businessmanager.ui.openorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.OpenOrderWithLines
import com.jalriro.businessmanager.ui.JobStatuses
import com.jalriro.businessmanager.ui.formatFcfa
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The ColumnScope receiver means callers must place this inside a Column. isService and
 * isRestaurant are checked separately, so both extra sections can appear together.
 */
@Composable
internal fun ColumnScope.OrderCardContent(
    o: OpenOrderWithLines,
    vm: OpenOrdersViewModel,
    isService: Boolean,
    isRestaurant: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the leftover width, which keeps the total and print
        // button pinned to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(o.order.reference ?: if (isService) "Dossier" else "Commande", fontWeight = FontWeight.Bold)
            // A null client name is dropped, so the line reads either "client · 3 article(s)" or
            // just "3 article(s)".
            Text(
                listOfNotNull(o.order.clientName, "${o.lines.size} article(s)").joinToString(separator = " · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (isRestaurant) {
                // Each part is dropped when null or blank. Table "4" in zone "Terrasse" with no
                // server gives "Table 4 · Terrasse".
                val location = listOfNotNull(
                    o.order.tableLabel?.takeIf { it.isNotBlank() }?.let { "Table $it" },
                    o.order.zoneName?.takeIf { it.isNotBlank() },
                    o.order.serverName?.takeIf { it.isNotBlank() },
                ).joinToString(separator = " · ")
                // If all three parts are missing, the join is empty and no line is drawn.
                if (location.isNotBlank()) {
                    Text(location, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            if (isService) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(top = 5.dp),
                ) {
                    Surface(shape = RoundedCornerShape(7.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                        JobStatusBadge(o)
                    }
                    o.order.dueDate?.let { dueDate ->
                        val formatted = SimpleDateFormat("dd/MM", Locale.FRANCE).format(Date(dueDate))
                        Text("Pour le $formatted", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // When next gives null, no advance button is shown. Otherwise the button's label
                // is the target status itself.
                val nextStatus = JobStatuses.next(o.order.jobStatus)
                if (nextStatus != null) {
                    TextButton(onClick = { vm.advanceStatus(o.order.id, nextStatus) }) { Text(nextStatus) }
                }
            }
        }
        // The total is formatted by formatFcfa, and printing receives the full order with its
        // lines.
        Text(formatFcfa(o.order.totalFcfa), fontWeight = FontWeight.Bold)
        IconButton(onClick = { vm.printOrder(o) }) { Icon(Icons.Outlined.Print, "Imprimer") }
    }
}
