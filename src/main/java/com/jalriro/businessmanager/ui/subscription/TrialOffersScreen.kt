/*
 * Builds the subscription offers screen shown during the trial. A banner turns the state's trial
 * end timestamp into a count of remaining days. Below it, a scrollable list renders each entry of
 * PLANS through PlanCard. A fixed button at the bottom calls onContinue. PlanCard highlights the
 * recommended plan and tags the plan whose key matches the state's plan as the current trial;
 * Badge draws those small coloured labels. Apart from the scroll position, nothing is remembered,
 * so the day count is computed again every time the composable runs.
 */
package com.jalriro.businessmanager.ui.subscription

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.ui.cloud.CloudUiState

/**
 * Offres d'abonnement.
 */
@Composable
fun TrialOffersScreen(
    state: CloudUiState,
    onContinue: () -> Unit
) {
    val trialEndsAt = state.trialEndsAt
    // Milliseconds in one day, used to convert the gap between the end timestamp and now into
    // whole days.
    val day = 24L * 3600 * 1000
    // Read once per composition. daysLeft below rounds up with (diff + day - 1) / day, so 25 hours
    // left gives (25h + 24h - 1ms) / 24h = 2 days, while an end time at or before now gives 0.
    val now = System.currentTimeMillis()
    // Jours d'essai restants, arrondis au jour supérieur
    val daysLeft = if (trialEndsAt > now) (((trialEndsAt - now + day - 1) / day).toInt()) else 0
    // A null plan falls back to "pro", so the Pro card gets the trial badge when no plan is set. A
    // value matching none of "basique", "pro" or "max" badges no card.
    val current = state.plan ?: "pro"

    // Splits the screen into a weighted scrolling area and a button surface that stays below it,
    // always visible.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this column only the height the button leaves over, and verticalScroll
        // lets the cards scroll inside that space rather than pushing the button off screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Schedule, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            "Essai gratuit — formule Pro",
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.Bold
                        )
                        // Only daysLeft == 0 shows the generic seven-day sentence. The plural "s"
                        // is added only above one day, so 1 gives "1 jour" and 3 gives "3 jours".
                        Text(
                            if (daysLeft > 0) "Il vous reste $daysLeft jour${if (daysLeft > 1) "s" else ""} d'essai."
                            else "Vous profitez de 7 jours d'essai gratuit.",
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            Text("Nos offres", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                "Pendant l'essai, toutes les fonctionnalités Pro sont débloquées. À la fin, choisissez la formule qui vous convient.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // One card per PLANS entry, in list order. The trial flag is a plain string comparison
            // of the plan key with current.
            PLANS.forEach { plan -> PlanCard(plan, isCurrentTrial = plan.key == current) }
        }

        // The shadow separates the fixed button from the cards scrolling underneath it.
        Surface(shadowElevation = 8.dp) {
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                Text("Utiliser l'application")
            }
        }
    }
}

/**
 * Renders one plan as a card: the name with optional badges and the tagline on the left, the price
 * on the right, then one check-marked row per feature.
 */
@Composable
private fun PlanCard(plan: PlanInfo, isCurrentTrial: Boolean) {
    // Recommended plans get a 2dp primary-colour rounded border. Other plans get the bare
    // Modifier, so then() adds nothing to the card.
    val border = if (plan.recommended) {
        Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
    } else {
        Modifier
    }
    Card(modifier = Modifier.fillMaxWidth().then(border)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the price to the far edge, opposite the name column.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(plan.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        // Both badges can appear together, for example on Pro when it is also the
                        // current plan.
                        if (plan.recommended) Badge("Recommandé", MaterialTheme.colorScheme.primary)
                        if (isCurrentTrial) Badge("Votre essai", MaterialTheme.colorScheme.tertiary)
                    }
                    Text(plan.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    plan.price,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Features are shown in list order, and an empty list shows no rows.
            plan.features.forEach {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.padding(top = 1.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Small rounded label. Its text always uses onPrimary whatever background colour is passed,
 * including the tertiary colour used for the trial badge.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(8.dp), color = color) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Fixed plan catalogue. Prices, taglines and features are display strings only, and key is the
 * only field compared with the state's plan. Only Pro passes recommended = true.
 */
private val PLANS = listOf(
    PlanInfo(
        key = "basique",
        name = "Basique",
        price = "5 000 FCFA / mois",
        tagline = "L'essentiel pour démarrer",
        features = listOf(
            "Caisse, ventes, stock",
            "Factures & MECEF",
            "Fonctionne hors-ligne",
            "Vitrine de base",
            "Jusqu'à 3 utilisateurs"
        )
    ),
    PlanInfo(
        key = "pro",
        name = "Pro",
        price = "15 000 FCFA / mois",
        tagline = "Pour développer votre activité",
        features = listOf(
            "Tout Basique",
            "Utilisateurs illimités",
            "Fidélité & promotions",
            "Recettes & bons de commande",
            "Réservations",
            "Analyses avancées",
            "Vente en ligne & fiche Google",
            "Vitrine premium"
        ),
        recommended = true
    ),
    PlanInfo(
        key = "max",
        name = "Max",
        price = "40 000 FCFA / mois",
        tagline = "Pour plusieurs établissements",
        features = listOf(
            "Tout Pro",
            "Multi-établissements",
            "+10 000 FCFA / établissement en plus"
        )
    )
)
