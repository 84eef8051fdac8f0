/*
 * Shows the happy-hour rules from the view model's flow as a list of cards, each with the rule's
 * name, an "Active" badge, one line per price adjustment, and controls to toggle, edit or delete
 * it. Two remembered states, creating and editing, decide which HappyHourDialog is shown: it gets
 * null for a new rule or the chosen entry for an edit. Each dialog's last lambda resets its state,
 * which closes it. The toggle, edit and delete controls call the view model directly, and the list
 * redraws when the flow emits again.
 */
package com.jalriro.businessmanager.ui.happyhours

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jalriro.businessmanager.data.HappyHourWithAdjustments

@Composable
fun HappyHoursScreen(vm: HappyHoursViewModel) {
    // The initial empty list means no cards appear until the flow's first value. Collection also
    // pauses while the lifecycle is below STARTED.
    val happyHours by
            vm.happyHours.collectAsStateWithLifecycle(initialValue = emptyList<HappyHourWithAdjustments>())
    // Holds the MutableState object itself, so reads and writes go through .value. remember keeps
    // it across recompositions but not across activity recreation.
    var creating = remember { mutableStateOf(false) }
    // Holds the whole entry, not just its id, so the edit dialog gets the rule together with its
    // adjustments.
    var editing = remember { mutableStateOf<HappyHourWithAdjustments?>(null) }
    Column(modifier = Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                    text = "Règles d'horaires",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
            )
            // Only raises the flag. The dialog itself is composed after the Column.
            FilledTonalButton(onClick = { creating.value = true }) { Text("Nouveau") }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // No key is given, so items are tracked by their position in the list.
            items(happyHours) { hh ->
                Card(shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                    text = hh.happyHour.name,
                                    modifier = Modifier.weight(1f),
                                    fontWeight = FontWeight.Bold
                            )
                            // The badge is left out entirely for inactive rules, rather than drawn
                            // in another colour.
                            if (hh.happyHour.active) {
                                Surface(shape = RoundedCornerShape(7.dp), color = MaterialTheme.colorScheme.primary) {
                                                        Text(
                                                                "Active",
                                                                color = MaterialTheme.colorScheme.onPrimary,
                                                                fontWeight = FontWeight.SemiBold,
                                                                modifier = Modifier.padding(6.dp, 2.dp)
                                                        )
                                                    }
                            }
                        }
                        // A rule with no adjustments shows no lines here.
                        for (adjustment in hh.adjustments) {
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
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                    if (hh.happyHour.active)
                                        "Activée"
                                    else
                                        "Activer",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall
                            )
                            // The checked state comes only from the data, so the switch moves only
                            // after the flow emits an updated list. Turning it on passes this
                            // rule's id, while turning it off calls deactivate with no id.
                            Switch(
                                    hh.happyHour.active,
                                    onCheckedChange = { active ->
                                                if (active)
                                                        vm.activate(hh.happyHour.id)
                                                else vm.deactivate()
                                            }
                            )
                            IconButton(onClick = { editing.value = hh }) { Icon(Icons.Default.Edit, null) }
                            // Deletion happens at once on tap; no confirmation step exists in this
                            // screen.
                            IconButton(onClick = { vm.delete(hh.happyHour.id) }) { Icon(Icons.Default.Delete, null) }
                        }
                    }
                }
            }
        }
    }
    // The dialog is composed outside the Column, so it is not laid out inside the list. Passing
    // null marks a new rule.
    if (creating.value)
            HappyHourDialog(vm, null) {
                creating.value = false
            }
    // The dialog exists only while editing is non-null. Clearing it from the dismiss lambda
    // removes the dialog on the next recomposition.
    editing.value?.let { HappyHourDialog(vm, it) { editing.value = null } }
}
