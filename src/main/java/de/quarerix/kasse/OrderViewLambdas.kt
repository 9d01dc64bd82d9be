/*
 * Holds composable lambdas for an order screen as top-level values. Two are list item bodies whose
 * LazyItemScope receiver fits a lazy list's item content, and four are icon slots with no
 * receiver. Each val keeps one lambda instance that every call site shares.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val newSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(L("Neu"))
}

internal val emptyOrderCaption: @Composable LazyItemScope.() -> Unit = {
    Caption(
        L("Noch nichts gebucht \u2014 Artikel antippen."),
        Modifier.padding(14.dp)
    )
}

/**
 * A null contentDescription marks each icon here as decorative, so accessibility services do not
 * announce it.
 */
internal val orderPrintIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Print, contentDescription = null)
}

internal val actionPrintIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Print, contentDescription = null)
}

internal val addIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = null)
}

internal val creditCardIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.CreditCard, contentDescription = null)
}
