/*
 * Binds a fixed index to tap, so each invoke calls tap(i).
 */
package de.quarerix.kasse

internal class SplitTapAction(val tap: (Int) -> Unit, val i: Int) : () -> Unit {
    override fun invoke() = tap(i)
}
