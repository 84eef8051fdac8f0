package com.jalriro.businessmanager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Each item's index is both its selected test and what its click writes, so tab must stay within
 * 0..4; any other value highlights no item.
 */
@Composable
internal fun RowScope.PosAppNavigationBarContent(
    tab: MutableState<Int>,
    businessType: String
) {
    NavigationBarItem(
        selected = tab.value == 0,
        onClick = { tab.value = 0 },
        icon = PosAppSingletons.lambda2,
        label = PosAppSingletons.lambda3
    )
    // Only tabs 1 and 3 take labels built from businessType; the rest reuse shared singletons.
    NavigationBarItem(
        selected = tab.value == 1,
        onClick = { tab.value = 1 },
        icon = PosAppSingletons.lambda4,
        label = PosAppNavItemLabel3(businessType)
    )
    NavigationBarItem(
        selected = tab.value == 2,
        onClick = { tab.value = 2 },
        icon = PosAppSingletons.lambda5,
        label = PosAppSingletons.lambda6
    )
    NavigationBarItem(
        selected = tab.value == 3,
        onClick = { tab.value = 3 },
        icon = PosAppSingletons.lambda7,
        label = PosAppNavItemLabel6(businessType)
    )
    NavigationBarItem(
        selected = tab.value == 4,
        onClick = { tab.value = 4 },
        icon = PosAppSingletons.lambda8,
        label = PosAppSingletons.lambda9
    )
}

/** Icônes et libellés fixes de la barre d'onglets, partagés par chaque composition. */
internal object PosAppSingletons {
    val lambda2 = tabIcon(0)
    val lambda3 = tabLabel("Accueil")
    val lambda4 = tabIcon(1)
    val lambda5 = tabIcon(2)
    val lambda6 = tabLabel("Caisse")
    val lambda7 = tabIcon(3)
    val lambda8 = tabIcon(4)
    val lambda9 = tabLabel("Plus")
}

/** Libellé de l'onglet 1 (Ventes / Commandes / Prestations). */
internal fun PosAppNavItemLabel3(businessType: String) = tabLabel(Lexicon.sales(businessType))

/** Libellé de l'onglet 3 (Produits / Prestations). */
internal fun PosAppNavItemLabel6(businessType: String) = tabLabel(Lexicon.products(businessType))

private fun tabIcon(index: Int): @Composable () -> Unit = { Icon(tabsFor("")[index].third, contentDescription = null) }

private fun tabLabel(text: String): @Composable () -> Unit = { Text(text) }
