/*
 * Shows the zones held by ZonesViewModel and lets the user add, rename and delete them.
 * ZonesScreen collects vm.zones as state, so each new list it emits redraws the screen, and an
 * empty list shows a hint instead. Each row is drawn by ZoneItem, which keeps its own rename
 * dialog. Both dialogs send their text to vm.save, and deletion goes to vm.remove. The composables
 * themselves keep only dialog visibility and draft text.
 */
package com.jalriro.businessmanager.ui.zones

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.Zone

@Composable
fun ZonesScreen(vm: ZonesViewModel, title: String, onClose: () -> Unit) {
    // showForm and the draft name use rememberSaveable, so an open add dialog and its typed text
    // survive a configuration change.
    val zones by vm.zones.collectAsState(); var showForm by rememberSaveable { mutableStateOf(false) }; var name by rememberSaveable { mutableStateOf("") }
    // The back icon calls onClose. The add button clears the draft before opening the dialog, so
    // text from an earlier, cancelled add does not reappear.
    Scaffold(topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { IconButton(onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }, colors = TopAppBarDefaults.topAppBarColors(MaterialTheme.colorScheme.surface, navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant, titleContentColor = MaterialTheme.colorScheme.onSurface)) }, floatingActionButton = { FloatingActionButton(onClick = { name = ""; showForm = true }) { Icon(Icons.Filled.Add, null) } }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), Alignment.TopStart) {
            // Keying items by zone id lets each row keep its saveable rename state when zones are
            // added or removed above it.
            if (zones.isEmpty()) Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) { Text("Aucun pour l'instant. Appuyez sur + pour en ajouter.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(zones, key = { it.id }) { ZoneItem(it, vm) } }
        }
    }
    // The new-zone save passes 0L as the id, while the rename path passes the zone's own id.
    // Enabled uses isNotBlank, so a name of only spaces, such as "   ", cannot be saved.
    if (showForm) AlertDialog(onDismissRequest = { showForm = false }, title = { Text("Nouveau") }, text = { OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nom *") }, singleLine = true) }, confirmButton = { TextButton({ vm.save(0L, name); showForm = false }, enabled = name.isNotBlank()) { Text("Enregistrer") } }, dismissButton = { TextButton({ showForm = false }) { Text("Annuler") } })
}

/**
 * Draws one zone as a card with its name and edit and delete buttons, plus the rename dialog.
 */
@Composable
private fun ZoneItem(zone: Zone, vm: ZonesViewModel) {
    // The rename dialog starts from the current name; blank names keep the confirm button disabled.
    var renaming by rememberSaveable { mutableStateOf(false) }; var name by rememberSaveable { mutableStateOf(zone.name) }
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(zone.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The draft is reset here because rememberSaveable set it only once, from the first
            // zone.name. If the zone was renamed since then, it would show the old text.
            IconButton({ name = zone.name; renaming = true }) { Icon(Icons.Filled.Edit, "Renommer") }
            // The delete button removes the zone at once, with no confirmation step.
            IconButton({ vm.remove(zone.id) }) { Icon(Icons.Filled.Delete, "Supprimer") }
        }
    }
    // Cancelling or dismissing leaves the draft unchanged, but the next tap on edit resets it.
    if (renaming) AlertDialog(onDismissRequest = { renaming = false }, title = { Text("Renommer") }, text = { OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nom *") }, singleLine = true) }, confirmButton = { TextButton({ vm.save(zone.id, name); renaming = false }, enabled = name.isNotBlank()) { Text("Enregistrer") } }, dismissButton = { TextButton({ renaming = false }) { Text("Annuler") } })
}
