/*
 * Shows the kitchen's view of every open order. It collects the view model's orders flow as
 * Compose state, so the screen redraws whenever a new list is emitted. An empty list shows a
 * centred message. Otherwise each order gets its own elevated card in a scrolling column, and the
 * card body is drawn by OrderCardContent with the same view model passed along. The back arrow
 * only calls onBack, and the screen keeps no state of its own.
 */
package com.jalriro.businessmanager.ui.kitchen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.OpenOrderWithLines

/** Écran cuisine : chaque commande en cours avec le statut de ses articles. */
@Composable
fun KitchenScreen(viewModel: KitchenViewModel, onBack: () -> Unit) {
    // The delegated read recomposes this screen on each new emission, so the empty check and the
    // list below always use the same latest value.
    val orders by viewModel.orders.collectAsState()
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Cuisine") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { padding ->
        if (orders.isEmpty()) {
            // The scaffold padding comes first so the message clears the top bar; the extra 24 dp
            // only spaces it from the edges.
            Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Aucune commande en cours.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are addressed by index into orders. The key lambda reads each entry's
                // order id, so a card stays tied to its order when orders before it are added or
                // removed.
                items(
                    count = orders.size,
                    key = ItemKeyLookup({ (it as OpenOrderWithLines).order.id }, orders),
                    contentType = ItemContentTypeLookup(DefaultContentType, orders),
                ) { index ->
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        // The view model is passed into each card so the card body can work
                        // through it directly.
                        OrderCardContent(orders[index], viewModel)
                    }
                }
            }
        }
    }
}
