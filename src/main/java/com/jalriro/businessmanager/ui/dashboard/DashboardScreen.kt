package com.jalriro.businessmanager.ui.dashboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.ui.Lexicon
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.theme.success
import com.jalriro.businessmanager.ui.theme.warn

/** Accueil : chiffres du jour, caisse, essai, premiers pas et raccourcis. */
@Composable
fun DashboardScreen(
    shopName: String,
    todayTotal: Long,
    todayCount: Int,
    productCount: Int,
    lowStockCount: Int,
    onOpenSale: () -> Unit,
    sessionOpen: Boolean,
    onOpenCash: () -> Unit,
    trialDaysLeft: Int,
    onOpenOffers: () -> Unit,
    businessType: String,
    salesCount: Int,
    clientCount: Int,
    settingsCustomized: Boolean,
    onOpenProducts: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenClients: () -> Unit,
) {
    val tasks = listOf(
        SetupTask("Ajouter vos ${Lexicon.products(businessType).lowercase()}", productCount > 0, onOpenProducts),
        SetupTask("Compléter les réglages de la boutique", settingsCustomized, onOpenSettings),
        SetupTask("Enregistrer un client", clientCount > 0, onOpenClients),
        SetupTask(Lexicon.newSale(businessType) + " : la première", salesCount > 0, onOpenSale),
    )
    var showHelp by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(shopName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(Lexicon.metierLabel(businessType), color = MaterialTheme.colorScheme.onSurfaceVariant)

        if (trialDaysLeft > 0) {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Essai gratuit : $trialDaysLeft jour(s) restant(s)", Modifier.weight(1f), color = warn,
                        fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onOpenOffers) { Text("Voir les offres") }
                }
            }
        }

        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
            Column(Modifier.padding(20.dp)) {
                Text("Aujourd'hui", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onPrimaryContainer)
                Text(formatFcfa(todayTotal), style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
                Text("${Lexicon.sales(businessType)} : $todayCount", style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }

        Button(onClick = onOpenSale, modifier = Modifier.fillMaxWidth()) { Text(Lexicon.newSale(businessType)) }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.weight(1f).clickable(onClick = onOpenCash)) {
                Column(Modifier.padding(16.dp)) {
                    Text("Caisse", style = MaterialTheme.typography.labelLarge)
                    Text(if (sessionOpen) "Ouverte" else "Fermée", fontWeight = FontWeight.SemiBold,
                        color = if (sessionOpen) success else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Card(Modifier.weight(1f).clickable(onClick = onOpenProducts)) {
                Column(Modifier.padding(16.dp)) {
                    Text("${Lexicon.products(businessType)} : $productCount", style = MaterialTheme.typography.labelLarge)
                    Text("Stock bas : $lowStockCount", fontWeight = FontWeight.SemiBold,
                        color = if (lowStockCount > 0) warn else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // The checklist stays until every task is done.
        if (tasks.any { !it.done }) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Premiers pas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    tasks.forEach { task ->
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = task.onClick).padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(
                                if (task.done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                contentDescription = if (task.done) "Fait" else "À faire",
                                tint = if (task.done) success else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(task.label)
                        }
                    }
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                OutlinedButton(onClick = { showHelp = !showHelp }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (showHelp) "Masquer l'aide du menu" else "Que trouver dans le menu ?")
                }
                AnimatedVisibility(visible = showHelp) {
                    with(MenuHelpCardContent(menuHelp(businessType))) { Content() }
                }
            }
        }
    }
}

private fun menuHelp(businessType: String): List<Pair<String, String>> = listOf(
    "Accueil" to "Les chiffres du jour, la caisse et les premiers pas.",
    Lexicon.sales(businessType) to "L'historique et le total du jour.",
    "Caisse" to "Ouverture avec un fonds, entrées et sorties, clôture avec le comptage.",
    Lexicon.products(businessType) to "Le catalogue : prix, stock, catégories, codes-barres.",
    "Plus" to "Clients, fournisseurs, promotions, facturation, achats, import / export, réglages.",
)
