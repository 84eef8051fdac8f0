/*
 * Holds a setup step's label, completion flag and click action.
 */
package com.jalriro.businessmanager.ui.dashboard

internal data class SetupTask(
    val label: String,
    val done: Boolean,
    val onClick: () -> Unit,
)
