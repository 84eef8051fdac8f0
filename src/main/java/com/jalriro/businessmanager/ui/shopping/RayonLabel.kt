/*
 * Draws a section label that shows rayon in upper case, in small, bold, muted text with a slight
 * start and top inset.
 */
package com.jalriro.businessmanager.ui.shopping

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RayonLabel(rayon: String) {
    // uppercase() uses invariant-locale rules, so the label does not depend on the device
    // language.
    Text(
        rayon.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp)
    )
}
