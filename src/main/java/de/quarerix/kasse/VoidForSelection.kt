/*
 * Function object whose invoke writes its item into the shared voidFor state.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

internal class VoidForSelection(
    private val item: OpenItem,
    private val voidFor: MutableState<OpenItem?>
) : () -> Unit {
    override fun invoke() {
        voidFor.value = item
    }
}
