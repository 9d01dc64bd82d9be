/*
 * Forwards a printer check to printerSheetCheck, passing the status map, store and checking flag
 * through unchanged.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun checkPrinters(status: SnapshotStateMap<Int, Boolean>, store: AppStore, checking: MutableState<Boolean>) {
    printerSheetCheck(status, store, checking)
}
