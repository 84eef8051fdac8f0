/*
 * Draws the app's root: the theme wraps a full-screen surface filled with the theme's background
 * colour, and AppRoot, the top-level navigation, is drawn on that surface.
 */
package com.jalriro.businessmanager

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalriro.businessmanager.ui.AppRoot
import com.jalriro.businessmanager.ui.theme.HorizonsTheme

/** Racine de l'app : le thème, puis la navigation de haut niveau. */
@Composable
fun App() {
    HorizonsTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            AppRoot()
        }
    }
}
