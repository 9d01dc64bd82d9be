/*
 * Draws one room chip per list index and marks it as on when the room equals the current room;
 * clicking a chip stores that room in the shared selected-room state.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TablesViewRoomItemContent(private val items: List<String>, private val cur: String, private val selectedRoom: MutableState<String>) { @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
                val r = items[i]
                // For example, with cur set to "Bar", only the "Bar" chip is drawn as on.
                TLChip(r, on = r == cur, onClick = remember(r) { TablesViewRoomAction(r, selectedRoom) }) } }
