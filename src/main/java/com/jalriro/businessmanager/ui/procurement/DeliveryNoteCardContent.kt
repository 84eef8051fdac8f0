/*
 * Lays out one delivery note as three stacked rows inside a single clickable, padded column. The
 * first row pairs the bold reference with its status pill, the second joins supplier and short
 * date, and the third sets the line count against the formatted total.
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
import com.jalriro.businessmanager.data.DeliveryNote
import com.jalriro.businessmanager.ui.formatFcfa

// Body of a delivery note card: reference and status, supplier and date, item count and total.
// Tapping the card hands the note to the view model.
@Composable
internal fun ColumnScope.DeliveryNoteCardContent(
    vm: DeliveryNotesViewModel,
    dn: DeliveryNote,
) {
    // Clickable comes before padding, so the 14dp margin is also part of the tap target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { vm.deliveryNoteClick(dn) }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the reference take all free width, pushing the status pill to the
            // row's end.
            Text(dn.reference, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            DeliveryStatusPill(dn.status)
        }
        // A note without a supplier still gets a readable first segment instead of the text null.
        val supplierName = dn.supplierName ?: "Sans fournisseur"
        Text(
            supplierName + " \u00b7 " + asShortDate(dn.dateMillis),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts lines, not quantities: a note with two lines of 50 units each shows 2
            // article(s).
            Text(
                dn.lines.size.toString() + " article(s)",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                formatFcfa(dn.totalFcfa),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
