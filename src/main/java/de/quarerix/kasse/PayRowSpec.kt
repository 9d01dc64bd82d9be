/*
 * Describes one payment row: title, optional subtitle, icon, bold and enabled flags, and click
 * handler.
 */
package de.quarerix.kasse

import androidx.compose.ui.graphics.vector.ImageVector

data class PayRowSpec(
    val title: String,
    val sub: String?,
    val icon: ImageVector,
    val bold: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
