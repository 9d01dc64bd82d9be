/*
 * Holds item bodies for a payment screen's lazy list as top-level values: two section headers, an
 * offline notice row and a placeholder caption. The LazyItemScope receiver lets each be passed
 * straight to a lazy list's item call.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val discountSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(
        L("Rabatt \u2014 w\u00e4hlt das Service, der Gast sieht nur den Endbetrag")
    )
}

internal val paymentMethodSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(
        L("Zahlart \u2014 der Gast sieht danach die Zusammenfassung, w\u00e4hlt Trinkgeld und best\u00e4tigt")
    )
}

/**
 * Centres the icon and text vertically in one row, with 8 dp between them and 16 dp padding around
 * the row.
 */
internal val offlineNotice: @Composable LazyItemScope.() -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(16.dp)
    ) {
        // The icon and text share one colour value, and the null contentDescription leaves the
        // meaning to the text beside it.
        Icon(imageVector = Icons.Outlined.WifiOff, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFFF9800))
        Text(text = L("Offline: Bar und Karte werden lokal gebucht und sp\u00e4ter an TSE/Server nachgetragen."), color = Color(0xFFFF9800), fontSize = 13.sp)
    }
}

/**
 * Unlike the other strings here, the dash reaches Caption without going through L.
 */
internal val emptyCaption: @Composable LazyItemScope.() -> Unit = {
    Caption("\u2014")
}
