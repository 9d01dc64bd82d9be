/*
 * Click action that writes its captured room into the shared selected-room state.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

internal class TablesViewRoomAction(private val room: String, private val selectedRoom: MutableState<String>) : () -> Unit { override fun invoke(): Unit { selectedRoom.value = room } }
