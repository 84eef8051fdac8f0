/*
 * Renders the body of a cash-register card for a session that is still open, as a Compose column
 * of text on the primary-container colour. A status row comes first, then the opening time and
 * opening fund side by side, then the session's sales total in large type. The time and amounts
 * are passed through timeOf and formatFcfa before display, and all data is read from the two
 * parameters.
 */
package com.jalriro.businessmanager.ui.caisse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalriro.businessmanager.data.CashSession
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.theme.success

@Composable
internal fun ColumnScope.OpenStateCardContent(totals: SessionTotals, session: CashSession) {
    Column(Modifier.padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A 50 percent corner radius on the 9 dp square turns it into a round dot, painted in
            // the success colour.
            Box(Modifier.size(9.dp).clip(RoundedCornerShape(50)).background(success))
            Text("Session ouverte", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Spacer(Modifier.height(10.dp))
        // SpaceBetween puts the time column on the left edge and the fund column on the right
        // edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                // Labels use the text colour at 0.8 alpha, so they read as quieter than the values
                // beneath them.
                Text("Ouverte le", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f))
                Text(timeOf(session.openedAt), fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            // End alignment keeps the fund's label and amount flush right, mirroring the time
            // column opposite.
            Column(horizontalAlignment = Alignment.End) {
                Text("Fond de caisse", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f))
                Text(formatFcfa(session.openingFund), fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        Spacer(Modifier.height(14.dp))
        // The sales total gets the largest, boldest style on the card.
        Text(formatFcfa(totals.totalSales), style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text("Chiffre d'affaires de la session", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f))
    }
}
