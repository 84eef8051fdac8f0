/*
 * Renders the list-detail top bar actions: a finish button, an overflow icon and its dropdown
 * menu. The caller owns both MutableState flags; this code sets them true to open the finish step
 * or the menu, and sets the menu flag false when the menu is dismissed or an item is picked. Menu
 * items delegate to shareToWhatsApp and the view model.
 */
package com.jalriro.businessmanager.ui.shopping

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalriro.businessmanager.data.ShoppingListWithItems

// Actions du TopAppBar du detail d'une liste : bouton "Terminer" et menu
// (partage, bon de commande, retrait des articles coches).
@Composable
internal fun RowScope.ListDetailTopBarActions(
    closed: Boolean,
    data: ShoppingListWithItems,
    showFinish: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    ctx: Context,
    vm: ShoppingViewModel,
) {
    // Shown only for an open list with at least one item.
    if (!closed && data.items.isNotEmpty()) {
        TextButton(onClick = { showFinish.value = true }) { Text("Terminer") }
    }
    IconButton(onClick = { menu.value = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "Actions")
    }
    // menu.value is read on each recomposition, so the caller's flag drives whether the menu is
    // visible.
    DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
        DropdownMenuItem(
            text = { Text("Partager la liste") },
            onClick = {
                menu.value = false
                shareToWhatsApp(ctx, data.toShareText())
            },
        )
        DropdownMenuItem(
            text = { Text("Créer un bon de commande") },
            onClick = {
                menu.value = false
                vm.toPurchaseOrder(data) { Toast.makeText(ctx, "Bon de commande créé (brouillon)", Toast.LENGTH_LONG).show() }
            },
        )
        // Closed lists keep sharing and ordering but cannot remove checked items.
        if (!closed) {
            DropdownMenuItem(
                text = { Text("Retirer les cochés") },
                onClick = {
                    vm.clearChecked(data.list.id)
                    menu.value = false
                },
            )
        }
    }
}
