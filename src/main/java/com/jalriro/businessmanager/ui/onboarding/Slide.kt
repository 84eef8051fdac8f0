/*
 * Shows a first-launch tour of fixed slides in a horizontal pager, with dot indicators and a
 * button that either advances one page or finishes. The pager's current page is the only state the
 * parts share. It decides whether the skip link shows, which dot is highlighted, and whether the
 * main button scrolls forward or calls onDone. Skipping and finishing both end the tour through
 * that same onDone callback.
 */
package com.jalriro.businessmanager.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * One page of the tour; the icon is drawn without a content description, so only the texts carry
 * meaning.
 */
private data class Slide(val icon: ImageVector, val title: String, val text: String)

/**
 * List order is page order, and the list's size sets both the pager's page count and the number of
 * dots.
 */
private val SLIDES = listOf(
    Slide(Icons.Filled.PointOfSale, "Vendez en quelques secondes", "Panier, promotions, paiements et ticket de caisse, même sans connexion."),
    Slide(Icons.Filled.Inventory2, "Suivez votre stock", "Produits, catégories, codes-barres et alertes de stock bas."),
    Slide(Icons.Filled.Receipt, "Gérez votre activité", "Caisse, clients, fournisseurs, factures et bons de commande au même endroit."),
    Slide(Icons.Filled.CloudSync, "Vos données dans le cloud", "Synchronisez vos appareils et retrouvez vos données sur chacun d'eux."),
)

/** Diapositives du premier lancement ; [onDone] quand elles sont passées ou vues. */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    /**
     * The page count is read from SLIDES, so adding or removing a slide needs no other change.
     */
    val pager = rememberPagerState { SLIDES.size }
    val scope = rememberCoroutineScope()
    /**
     * Recomputed as the page changes; with four slides it is true only on page index 3.
     */
    val last = pager.currentPage == SLIDES.lastIndex
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Hidden on the last page, where the main button already calls onDone.
            if (!last) TextButton(onClick = onDone) { Text("Passer") }
        }
        // The weight gives the pager all the height left between the top row and the dots.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
            val slide = SLIDES[page]
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                    Icon(slide.icon, contentDescription = null, modifier = Modifier.padding(28.dp).size(64.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
                }
                Text(slide.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(slide.text, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            // A dot is highlighted when its index equals the current page, e.g. on page 1 the
            // second dot gets the primary colour.
            SLIDES.indices.forEach { i ->
                val color = if (i == pager.currentPage) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
                Surface(shape = CircleShape, color = color) { Box(Modifier.size(8.dp)) }
            }
        }
        Button(
            onClick = { if (last) onDone() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (last) "Commencer" else "Suivant")
        }
    }
}
