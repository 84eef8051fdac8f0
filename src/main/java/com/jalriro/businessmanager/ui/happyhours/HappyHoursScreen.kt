/*
 * Shows the happy hours from the view model as cards with an on/off switch, and swaps in a
 * full-screen editor for creating or changing one, where each product category gets a price
 * adjustment. HappyHoursScreen collects the happyHours and categories flows and keeps two flags:
 * tapping a card sets editing, the add button sets creating, and either one replaces the whole
 * list with HappyHourEditor. The editor keeps each category's typed value, type and mode in state
 * maps and turns them into HappyHourAdjustment rows on save. The screen then calls vm.save, clears
 * both flags and the list returns. Switch changes go straight to vm.activate / vm.deactivate
 * without opening the editor, and the delete button to vm.delete.
 */
package com.jalriro.businessmanager.ui.happyhours

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalriro.businessmanager.data.HappyHourAdjustment
import com.jalriro.businessmanager.data.HappyHourWithAdjustments

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HappyHoursScreen(vm: HappyHoursViewModel, onClose: () -> Unit) {
    val list by vm.happyHours.collectAsState()
    val categories by vm.categories.collectAsState()
    // editing is held with plain remember and creating with rememberSaveable, so after a
    // configuration change an open "new" editor is restored but an open edit of an existing item
    // falls back to the list.
    var editing by remember { mutableStateOf<HappyHourWithAdjustments?>(null) }
    var creating by rememberSaveable { mutableStateOf(false) }

    // The early return means the editor and the list never show together. Cancel and save both
    // reset both flags, which is the only way back to the list.
    if (creating || editing != null) {
        // The save callback reads editing at call time: a new happy hour is saved with id 0 and an
        // edited one with its own id.
        HappyHourEditor(existing = editing, categories = categories,
            onCancel = { creating = false; editing = null },
            onSave = { name, adjustments -> vm.save(editing?.happyHour?.id ?: 0, name, adjustments); creating = false; editing = null })
        return
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Les soirées") }, navigationIcon = {
            IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, contentDescription = "Fermer") }
        }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface,
            navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            titleContentColor = MaterialTheme.colorScheme.onSurface)) },
        floatingActionButton = {
            FloatingActionButton(onClick = { creating = true }) { Icon(Icons.Default.Add, contentDescription = "Nouvelle soirée") }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // With no happy hours only a hint is shown, but the add button in the Scaffold stays
            // usable.
            if (list.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("Aucune soirée. Créez une soirée (happy hour) pour ajuster les prix par catégorie, puis activez-la.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying by happy hour id keeps each card's identity stable when the flow
                    // re-emits the list after a toggle or save.
                    items(list, key = { it.happyHour.id }) { item ->
                        Card(Modifier.fillMaxWidth().clickable { editing = item }) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.happyHour.name, style = MaterialTheme.typography.titleMedium)
                                    Text("${item.adjustments.size} ajustement(s)",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                    // A rule with no adjustments shows no lines here.
                                    for (adjustment in item.adjustments) {
                                        // Surcharges add to the price, anything else subtracts
                                        val sign = if (adjustment.type == "majoration")
                                            "+"
                                        else
                                            "-"
                                        // For example, type "majoration", mode "percentage" and value 10 in
                                        // category c render as "- c : +10%". Any other type with a
                                        // non-percentage mode and value 500 renders as "- c : -500 F".
                                        val unit = if (adjustment.mode == "percentage") "%" else " F"
                                        Text(
                                                text = "- ${adjustment.category} : ${sign}${adjustment.value}${unit}",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                                Text(if (item.happyHour.active) "Active" else "Inactive", style = MaterialTheme.typography.labelMedium)
                                // The switch has no local state: its checked value comes from
                                // item.happyHour.active, so it only moves once the list is emitted
                                // again. Turning it on passes this rule's id, while turning it off
                                // calls deactivate with no id.
                                Switch(item.happyHour.active, { on -> if (on) vm.activate(item.happyHour.id) else vm.deactivate() })
                                // Deletion happens at once on tap; no confirmation step exists in this
                                // screen.
                                IconButton(onClick = { vm.delete(item.happyHour.id) }) { Icon(Icons.Default.Delete, "Supprimer") }
                            }
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HappyHourEditor(
    existing: HappyHourWithAdjustments?,
    categories: List<String>,
    onCancel: () -> Unit,
    onSave: (String, List<HappyHourAdjustment>) -> Unit,
) {
    // The initial name is taken from existing when editing, or empty when creating, and survives
    // configuration changes. The three maps below use plain remember and do not.
    var name by rememberSaveable { mutableStateOf(existing?.happyHour?.name ?: "") }
    // Adjustment per category: value, type (default "reduction") and mode (default "percentage").
    val values = remember { mutableStateMapOf<String, String>() }
    val types = remember { mutableStateMapOf<String, String>() }
    val modes = remember { mutableStateMapOf<String, String>() }
    // The block runs once for each distinct existing value and fills the maps from its stored
    // adjustments. An adjustment of value 15 puts "15" in values under its category, along with
    // its type and mode. The returned true is only a value for remember to keep.
    remember(existing) {
        existing?.adjustments?.forEach {
            values[it.category] = it.value.toString(); types[it.category] = it.type; modes[it.category] = it.mode
        }
        true
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(if (existing == null) "Nouvelle soirée" else "Modifier la soirée", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onCancel) { Icon(Icons.Default.ArrowBack, contentDescription = "Retour") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    titleContentColor = MaterialTheme.colorScheme.onSurface))
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(name, { name = it }, label = { Text("Nom de la soirée (ex: Happy Hour)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            if (categories.isEmpty()) {
                Text("Ajoutez d'abord des produits avec des catégories pour définir les ajustements.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            } else {
                Text("Ajustement par catégorie", style = MaterialTheme.typography.labelLarge)
            }
            // Each category gets one card. A category with no stored adjustment shows "reduction",
            // "percentage" and an empty value, the same defaults used on save.
            for (category in categories) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(category, style = MaterialTheme.typography.titleSmall)
                        // The first string of each pair is the key written into types[category]
                        // through the callback. The second string is the text that goes with it.
                        ChipRow(listOf("reduction" to "Réduction", "majoration" to "Hausse (plafonnée)"), types[category] ?: "reduction") { types[category] = it }
                        ChipRow(listOf("percentage" to "Pourcentage", "amount" to "Montant (FCFA)"), modes[category] ?: "percentage") { modes[category] = it }
                        // Input keeps only digits, up to 7 of them, so "12a5" becomes "125". The
                        // largest value, 9999999, always fits the Long parsed on save.
                        OutlinedTextField(value = values[category] ?: "",
                            onValueChange = { values[category] = it.filter { c -> c.isDigit() }.take(7) },
                            label = { Text(if ((modes[category] ?: "percentage") == "amount") "Montant" else "Pourcentage"
                                + " (0 = aucun changement)") },
                            singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                TextButton(onCancel, Modifier.weight(1f)) { Text("Annuler") }
                Button({
                    // Only categories in the current list are read, so a stored adjustment whose
                    // category is no longer listed is dropped on save. Empty text parses to 0 and,
                    // like an explicit 0, produces no adjustment. "007" saves as 7.
                    val adjustments = categories.mapNotNull { cat ->
                        val v = (values[cat] ?: "").toLongOrNull() ?: 0
                        // happyHourId is left at 0 on each adjustment, because the caller passes
                        // the happy hour's id to vm.save separately.
                        if (v <= 0) null else HappyHourAdjustment(
                            happyHourId = 0, category = cat, type = types[cat] ?: "reduction",
                            mode = modes[cat] ?: "percentage", value = v,
                        )
                    }
                    // The button is enabled only for a non-blank name, but the name is passed as
                    // typed, without trimming.
                    onSave(name, adjustments)
                }, enabled = name.isNotBlank(), modifier = Modifier.weight(1f)) { Text("Valider") }
            }
        }
    }
}

/** One row of filter chips; options pair the stored code with its label. */
@Composable
private fun ChipRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (code, label) ->
            FilterChip(selected = selected == code, onClick = { onSelect(code) }, label = { Text(label) })
        }
    }
}
