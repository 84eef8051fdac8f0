/*
 * Shows a shopping list's summary: the taken-over-total count and the total price on one row.
 * Below that row, a closed list gets its closing date and a read-only note, and an open list gets
 * a progress bar.
 */
package com.jalriro.businessmanager.ui.shopping

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalriro.businessmanager.data.ShoppingListWithItems
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.theme.success

@Composable
internal fun ListDetailSummary(list: ShoppingListWithItems, closed: Boolean) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the count fill the free width, which pushes the price to the right
            // end.
            Text(
                "${list.taken} / ${list.total} pris",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Text(
                formatFcfa(list.totalPrice),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
        }
        if (closed) {
            // Falls back to updatedAt when closedAt is null, so a closed list still shows a date.
            val date = list.list.closedAt ?: list.list.updatedAt
            Text(
                "Clôturée le ${date.ddMMyyyy()} — non modifiable",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp)
            )
        } else {
            // The lambda is remembered per list value and rebuilt only when list changes; the
            // indicator reads list.progress through it.
            val progress = remember(list) { { list.progress } }
            // The 999.dp corner radius clips the bar into a fully rounded pill. The bar switches
            // to the success color once the list is done.
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color = if (list.done) success else MaterialTheme.colorScheme.primary
            )
        }
    }
}
