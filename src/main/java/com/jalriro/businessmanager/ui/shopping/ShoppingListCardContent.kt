/*
 * Draws the body of one shopping-list card: an emoji badge, then the name, date line, optional
 * total and progress bar, then an edit button. Everything shown is read from the given
 * ShoppingListWithItems, and the closed flag switches between the open and closed layouts. The
 * only state it writes is the two MutableState holders passed in by the caller: tapping edit
 * stores this list in editing, then sets showForm to true.
 */
package com.jalriro.businessmanager.ui.shopping

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalriro.businessmanager.data.ShoppingListWithItems
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.theme.success

@Composable
internal fun ColumnScope.ShoppingListCardContent(
    items: ShoppingListWithItems,
    showForm: MutableState<Boolean>,
    editing: MutableState<ShoppingListWithItems?>,
) {
    Row(
        Modifier.fillMaxWidth().padding(13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
            ShoppingListSurfaceContent(items)
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Weight 1f lets the name take the space left over, which pushes the closed tag to
                // the right edge; a long name is cut to a single line.
                Text(items.list.name, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                if (items.list.closed) Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Text("Clôturée", Modifier.padding(horizontal = 6.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                }
            }
            // closedAt wins when it is not null, else createdAt is used. This value only appears
            // in the closed subtitle.
            val date = ddMMyyyy(items.list.closedAt ?: items.list.createdAt)
            // An open list shows its creation date and a count such as "3/5 pris" for 3 of 5 items
            // taken.
            val subtitle = if (items.list.closed) "Clôturée le $date" else "Créée le ${ddMMyyyy(items.list.createdAt)} · ${items.taken}/${items.total} pris"
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The total line appears only when totalPrice is greater than zero.
            if (items.totalPrice > 0) {
                Text("Total : ${formatFcfa(items.totalPrice)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            }
            if (!items.list.closed) {
                // The bar uses the success colour once done is true, and the primary colour before
                // that.
                LinearProgressIndicator(progress = { items.progress }, Modifier.fillMaxWidth().padding(top = 7.dp).clip(RoundedCornerShape(999.dp)), color = if (items.done) success else MaterialTheme.colorScheme.primary)
            }
        }
        // Only open lists get an edit button. editing is set before showForm, so the list is
        // already stored when the form flag turns on.
        if (!items.list.closed) IconButton({ editing.value = items; showForm.value = true }) { Icon(Icons.Filled.Edit, "Modifier") }
    }
}

/** Pastille de la carte : l'emoji de la liste. */
@Composable
private fun ShoppingListSurfaceContent(items: ShoppingListWithItems) {
    // A fixed 44 dp box gives every badge the same size, with the emoji centred in it.
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        Text(items.list.emoji, fontSize = 22.sp)
    }
}
