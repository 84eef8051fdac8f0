/*
 * Draws the heading above items already taken, with their count in small bold text in the success
 * color.
 */
package com.jalriro.businessmanager.ui.shopping

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalriro.businessmanager.data.ShoppingItem
import com.jalriro.businessmanager.ui.theme.success

@Composable
internal fun TakenHeader(taken: List<ShoppingItem>) {
    // An empty list still renders the heading, with a count of 0.
    Text(
        "DÉJÀ PRIS (${taken.size})",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = success,
        modifier = Modifier.padding(start = 4.dp, top = 12.dp)
    )
}
