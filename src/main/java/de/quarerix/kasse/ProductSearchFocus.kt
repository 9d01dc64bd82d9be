/*
 * Requests focus, then shows the keyboard; with a null keyboard controller only focus is
 * requested.
 */
package de.quarerix.kasse

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Suchfeld fokussieren + Tastatur offen. */
internal fun productSearchFocus(
    focus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
) {
    focus.requestFocus()
    keyboard?.show()
}
