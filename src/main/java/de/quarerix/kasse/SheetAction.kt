/*
 * Pairs an icon and a label with a callback to run.
 */
package de.quarerix.kasse

import androidx.compose.ui.graphics.vector.ImageVector

class SheetAction(val icon: ImageVector, val label: String, val run: () -> Unit)
