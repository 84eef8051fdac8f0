/*
 * Renders one purchase order as a tappable card body in three lines: the reference with its status
 * pill, then the supplier and order date, then the number of lines with the formatted total.
 * Tapping anywhere in it passes this order to the view model's purchaseOrderClick.
 */
package com.jalriro.businessmanager.ui.procurement

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalriro.businessmanager.data.PurchaseOrder
import com.jalriro.businessmanager.ui.formatFcfa

private class PurchaseOrderCardContent(
    private val vm: PurchaseOrdersViewModel,
    private val po: PurchaseOrder
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // clickable comes before padding, so the 14dp inset is also part of the tap area.
        Column(
            Modifier.fillMaxWidth().clickable(onClick = { vm.purchaseOrderClick(po) }).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the reference the leftover width, which pushes the status pill
                // to the right edge.
                Text(po.reference, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                PurchaseStatusPill(po.status)
            }
            // A null supplier name falls back to the literal "Sans fournisseur".
            Text(
                "${po.supplierName ?: "Sans fournisseur"} · ${po.orderedAt.asShortDate()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Counts the entries in po.lines, and weight(1f) pushes the total that follows to
                // the right edge.
                Text("${po.lines.size} article(s)", Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(formatFcfa(po.totalFcfa), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        }
    }
}
