/*
 * Drives the cash-register tab from three flows of CashSessionViewModel: the current session, its
 * running totals and the last closed session. From them one view is chosen: the recap of a
 * just-closed session, the opening form when no session exists, the counting form while closing,
 * or else the open-session view with its movements and sales. User actions go back only as view
 * model calls (openSession, addMovement, closeSession, dismissRecap), and the new flow values
 * redraw the tab. Two saved local flags drive the movement dialog and the counting form, and the
 * denoms list sets the rows of the count.
 */
package com.jalriro.businessmanager.ui.caisse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.CashCount
import com.jalriro.businessmanager.data.CashSession
import com.jalriro.businessmanager.data.CashSessionWithMovements
import com.jalriro.businessmanager.data.paymentMethodLabel
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.theme.success
import com.jalriro.businessmanager.ui.theme.warn

/** Billets et pièces FCFA comptés à la clôture, dans l'ordre des champs de [CashCount]. */
private val denoms = listOf(
    Denom("10 000", 10000), Denom("5 000", 5000), Denom("2 000", 2000), Denom("1 000", 1000),
    Denom("500", 500), Denom("200", 200), Denom("100", 100), Denom("50", 50),
    Denom("25", 25), Denom("10", 10), Denom("5", 5),
)

/**
 * Onglet Caisse. Sans session : ouverture avec un fond de caisse. Session ouverte : la carte de
 * session, les entrées / sorties d'argent, les ventes de la session et la clôture avec le comptage.
 * Après la clôture, le récapitulatif reste affiché jusqu'à ce qu'on le ferme.
 */
@Composable
fun CaisseScreen(viewModel: CashSessionViewModel) {
    // Each flow is collected as Compose state, so a new session, changed totals or a closed recap
    // redraws the tab.
    val current by viewModel.current.collectAsState()
    val totals by viewModel.totals.collectAsState()
    val recap by viewModel.lastClosed.collectAsState()
    // null: no movement dialog; true: cash in; false: cash out.
    var movement by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var closing by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Delegated properties cannot be smart-cast, so the values are copied into local vals;
        // this lets the when branches pass them on as non-null.
        val cur = current
        val closed = recap
        // Branch order decides the view. A recap shows first whatever the current session is, the
        // closing flag counts only when a session exists, and the open view is the fallback.
        when {
            closed != null -> RecapCard(closed, onDismiss = viewModel::dismissRecap)
            cur == null -> OpenSessionCard(onOpen = viewModel::openSession)
            // The flag is reset after closeSession, so the next session does not open straight
            // into the counting form.
            closing -> CloseSessionForm(
                onCancel = { closing = false },
                onClose = { count, comments -> viewModel.closeSession(count, comments); closing = false },
            )
            else -> OpenSession(viewModel, cur, totals, onMovement = { movement = it }, onClose = { closing = true })
        }
    }

    // The dialog sits outside the scrolling column and overlays the screen. true records money in
    // and false money out, and both saving and cancelling set the flag back to null to close it.
    movement?.let { isCredit ->
        MovementDialog(isCredit, onDismiss = { movement = null },
            onSave = { amount, reason -> viewModel.addMovement(isCredit, amount, reason); movement = null })
    }
}

@Composable
private fun OpenSessionCard(onOpen: (Long) -> Unit) {
    var fund by rememberSaveable { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Caisse fermée", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("Saisissez l'argent déjà présent dans le tiroir pour ouvrir la caisse.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Only digits are kept, so no sign or decimal can be typed. On opening, an empty
            // field, or one too long for a Long, gives 0. For example, "25000" opens with 25 000
            // FCFA and "" opens with 0.
            OutlinedTextField(fund, { fund = it.filter(Char::isDigit) }, label = { Text("Fond de caisse (FCFA)") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth())
            Button(onClick = { onOpen(fund.toLongOrNull() ?: 0L) }, modifier = Modifier.fillMaxWidth()) {
                Text("Ouvrir la caisse")
            }
        }
    }
}

@Composable
private fun OpenSession(
    viewModel: CashSessionViewModel,
    cur: CashSessionWithMovements,
    totals: SessionTotals,
    onMovement: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // These two flows are collected only while the open-session view is on screen.
    val sales by viewModel.sessionSales.collectAsState()
    val openOrders by viewModel.openOrdersCount.collectAsState()
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        OpenStateCardContent(totals, cur.session)
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AmountRow("Ventes", totals.salesCount.toString())
            AmountRow("Dont espèces", formatFcfa(totals.cashSales))
            // Entrées and Sorties are summed here from the movements, split by isCredit. For
            // example, movements of +5 000, +2 000 and −1 500 show 7 000 FCFA and 1 500 FCFA.
            AmountRow("Entrées", formatFcfa(cur.movements.filter { it.isCredit }.sumOf { it.amountFcfa }))
            AmountRow("Sorties", formatFcfa(cur.movements.filter { !it.isCredit }.sumOf { it.amountFcfa }))
            // The open-orders row appears only when at least one order is open, in the warning
            // colour.
            if (openOrders > 0) AmountRow("Commandes en cours", openOrders.toString(), warn)
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { onMovement(true) }, modifier = Modifier.weight(1f)) { Text("Entrée d'argent") }
        OutlinedButton(onClick = { onMovement(false) }, modifier = Modifier.weight(1f)) { Text("Sortie d'argent") }
    }
    if (cur.movements.isNotEmpty()) {
        Text("Mouvements", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        // Each movement shows its time and reason. Only a null reason falls back to "Entrée" or
        // "Sortie", and the amount is signed and coloured by direction.
        cur.movements.forEach { m ->
            AmountRow("${timeOf(m.at)}  ${m.reason ?: if (m.isCredit) "Entrée" else "Sortie"}",
                (if (m.isCredit) "+ " else "- ") + formatFcfa(m.amountFcfa),
                if (m.isCredit) success else MaterialTheme.colorScheme.error)
        }
    }
    Text("Ventes de la session", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    if (sales.isEmpty()) {
        Text("Aucune vente pour l'instant.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        sales.forEach { s ->
            AmountRow("${timeOf(s.sale.timestamp)}  ${paymentMethodLabel(s.sale.paymentMethod)}  (${s.lines.size} art.)", formatFcfa(s.sale.totalFcfa))
        }
    }
    HorizontalDivider()
    Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Clôturer la caisse") }
}

@Composable
private fun CloseSessionForm(onCancel: () -> Unit, onClose: (CashCount, String?) -> Unit) {
    // Typed counts, by denomination value.
    val counts = remember { mutableStateMapOf<Int, String>() }
    var comments by rememberSaveable { mutableStateOf("") }
    // A missing, empty or unparseable count reads as 0, so a half-filled form still builds a
    // CashCount.
    fun n(value: Int) = counts[value]?.toIntOrNull() ?: 0
    // The count is rebuilt on every recomposition, so the total below follows each keystroke.
    val count = CashCount(
        bills10000 = n(10000), bills5000 = n(5000), bills2000 = n(2000), bills1000 = n(1000),
        coins500 = n(500), coins200 = n(200), coins100 = n(100), coins50 = n(50),
        coins25 = n(25), coins10 = n(10), coins5 = n(5),
    )
    Text("Comptage de la caisse", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text("Nombre de billets et de pièces dans le tiroir.", style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Rows come from denoms, and each row writes to the map key that n() reads above. A new
    // denomination is counted only with a denoms entry, a CashCount field and an n() call.
    denoms.forEach { d ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${d.label} FCFA", Modifier.weight(1f))
            OutlinedTextField(counts[d.value].orEmpty(), { counts[d.value] = it.filter(Char::isDigit) },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(110.dp), label = { Text("×") })
        }
    }
    AmountRow("Total compté", formatFcfa(count.total))
    OutlinedTextField(comments, { comments = it }, label = { Text("Commentaire") }, modifier = Modifier.fillMaxWidth())
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("Annuler") }
        // The comment is passed as typed, so an empty one arrives as an empty string, not null.
        Button(onClick = { onClose(count, comments) }, modifier = Modifier.weight(1f)) { Text("Clôturer") }
    }
}

@Composable
private fun RecapCard(session: CashSession, onDismiss: () -> Unit) {
    // Écart = compté − attendu: positive is a surplus, negative a shortfall.
    val difference = session.countedTotal - session.expectedCash
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Caisse clôturée", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            AmountRow("Fond de caisse", formatFcfa(session.openingFund))
            AmountRow("Ventes (${session.ordersPaid})", formatFcfa(session.totalSales))
            AmountRow("Dont espèces", formatFcfa(session.cashSales))
            AmountRow("Entrées", formatFcfa(session.credit))
            AmountRow("Sorties", formatFcfa(session.debit))
            HorizontalDivider()
            AmountRow("Attendu", formatFcfa(session.expectedCash))
            AmountRow("Compté", formatFcfa(session.countedTotal))
            // The success colour appears only for an exact match. For example, 48 500 counted
            // against 50 000 expected gives −1 500, shown as "-1 500 FCFA" in the warning colour;
            // any surplus is also shown in the warning colour.
            AmountRow("Écart", formatFcfa(difference), if (difference == 0L) success else warn)
            session.comments?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Terminer") }
        }
    }
}

@Composable
private fun MovementDialog(isCredit: Boolean, onDismiss: () -> Unit, onSave: (Long, String?) -> Unit) {
    var amount by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf("") }
    // The amount is parsed on every recomposition. An empty field, or one too long for a Long,
    // gives 0, and Valider is enabled only above 0, so no zero amount is saved. The reason reaches
    // onSave as typed, never null from here.
    val value = amount.toLongOrNull() ?: 0L
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isCredit) "Entrée d'argent" else "Sortie d'argent") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(amount, { amount = it.filter(Char::isDigit) }, label = { Text("Montant (FCFA)") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(reason, { reason = it }, label = { Text("Motif") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { TextButton(onClick = { onSave(value, reason) }, enabled = value > 0) { Text("Valider") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

/**
 * The label takes all the width the value leaves, so a long label wraps instead of pushing the
 * amount off. Color.Unspecified lets the value keep the text's default colour.
 */
@Composable
private fun AmountRow(label: String, value: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.SemiBold, color = color)
    }
}
