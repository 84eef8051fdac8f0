/*
 * Shows five navigation bar items that share one tab index held in a MutableState. Clicking an
 * item writes its tab constant, and an item is selected when the state equals that constant. Icons
 * and fixed labels are built once as composable lambdas, while the sales and products labels are
 * rebuilt on each composition from businessType.
 */
package com.jalriro.businessmanager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PosAppNavigationBarContent(
    tab: MutableState<Int>,
    businessType: String
) {
    // If tab holds a value matching none of the five constants, no item shows as selected.
    NavigationBarItem(
        selected = tab.value == TAB_ACCUEIL,
        onClick = { tab.value = TAB_ACCUEIL },
        icon = TabBarItems.homeIcon,
        label = TabBarItems.homeLabel
    )
    NavigationBarItem(
        selected = tab.value == TAB_VENTES,
        onClick = { tab.value = TAB_VENTES },
        icon = TabBarItems.salesIcon,
        label = salesTabLabel(businessType)
    )
    NavigationBarItem(
        selected = tab.value == TAB_CAISSE,
        onClick = { tab.value = TAB_CAISSE },
        icon = TabBarItems.cashIcon,
        label = TabBarItems.cashLabel
    )
    NavigationBarItem(
        selected = tab.value == TAB_PRODUITS,
        onClick = { tab.value = TAB_PRODUITS },
        icon = TabBarItems.productsIcon,
        label = productsTabLabel(businessType)
    )
    NavigationBarItem(
        selected = tab.value == TAB_PLUS,
        onClick = { tab.value = TAB_PLUS },
        icon = TabBarItems.moreIcon,
        label = TabBarItems.moreLabel
    )
}

/** Icônes et libellés fixes de la barre d'onglets, partagés par chaque composition. */
internal object TabBarItems {
    /**
     * Kotlin initializes the object on first access, so these lambdas are created once and then
     * reused.
     */
    val homeIcon = tabIcon(TAB_ACCUEIL)
    val homeLabel = tabLabel("Accueil")
    val salesIcon = tabIcon(TAB_VENTES)
    val cashIcon = tabIcon(TAB_CAISSE)
    val cashLabel = tabLabel("Caisse")
    val productsIcon = tabIcon(TAB_PRODUITS)
    val moreIcon = tabIcon(TAB_PLUS)
    val moreLabel = tabLabel("Plus")
}

/** Libellé de l'onglet 1 (Ventes / Commandes / Prestations). */
internal fun salesTabLabel(businessType: String) = tabLabel(Lexicon.sales(businessType))

/** Libellé de l'onglet 3 (Produits / Prestations). */
internal fun productsTabLabel(businessType: String) = tabLabel(Lexicon.products(businessType))

/**
 * The list lookup runs each time the icon composes, so index must fall within the list that
 * tabsFor returns.
 */
private fun tabIcon(index: Int): @Composable () -> Unit = { Icon(tabsFor("")[index].third, contentDescription = null) }

/**
 * The text is captured when the lambda is created, so a label changes only if a new lambda is
 * built.
 */
private fun tabLabel(text: String): @Composable () -> Unit = { Text(text) }
