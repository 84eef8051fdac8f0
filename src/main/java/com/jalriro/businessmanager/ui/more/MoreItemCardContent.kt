/*
 * Renders the body of a More-screen card for one MoreItem as a centered column with fixed padding
 * and 10 dp gaps. The column holds a rounded icon tile, the item label and, for disabled items, a
 * muted "Bientôt" caption. The item's enabled flag drives both the icon tint and whether that
 * caption appears.
 */
package com.jalriro.businessmanager.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver means this can only be called inside a Column's content lambda, and the
 * inner Column fills whatever size that parent gives it.
 */
@Composable
internal fun ColumnScope.MoreItemCardContent(item: MoreItem) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tile is clipped to a 13 dp rounded shape before the background is drawn, so the fill
        // follows the rounded corners. Swapping the clip and background modifiers would paint
        // square corners.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(MaterialTheme.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null contentDescription, so it is treated as decorative and the label
            // text below carries the meaning. Disabled items get the muted onSurfaceVariant tint
            // instead of primary.
            Icon(
                item.icon,
                contentDescription = null,
                tint = if (item.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            item.label,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // As a third child, the caption is placed 10 dp below the label by spacedBy, and its
        // colour matches the disabled icon tint.
        if (!item.enabled) {
            Text(
                "Bientôt",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
