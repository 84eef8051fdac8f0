/*
 * Shows an open order's job status as a short semibold label. The stored order.jobStatus goes
 * through JobStatuses.label for its text, and the small padding and on-secondary-container colour
 * fit it inside the badge on the order card.
 */
package com.jalriro.businessmanager.ui.openorders

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.OpenOrderWithLines
import com.jalriro.businessmanager.ui.JobStatuses

/** Statut de suivi du dossier, dans le badge de sa carte. */
@Composable
internal fun JobStatusBadge(o: OpenOrderWithLines) {
    Text(
        JobStatuses.label(o.order.jobStatus),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        fontWeight = FontWeight.SemiBold,
    )
}
