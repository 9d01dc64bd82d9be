/*
 * When a session is given, only stores the table name in confirmTarget and moves nothing.
 * Otherwise it launches store.move for the table name in scope and calls close only if that
 * returns true.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveSheetConfirmAction(
    private val session: OpenSession?,
    private val table: TableInfo,
    private val scope: CoroutineScope,
    private val confirmTarget: MutableState<String?>,
    private val store: AppStore,
    private val close: Function0<Unit>,
) : Function0<Unit> {
  override fun invoke() {
    if (session != null) {
      confirmTarget.value = table.name
    } else {
      scope.launch {
        if (store.move(table.name)) {
          close.invoke()
        }
      }
    }
  }
}
