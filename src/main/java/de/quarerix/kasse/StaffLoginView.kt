/*
 * Shows the staff sign-in screen of a paired device. It has a header with the business and device
 * names and a device menu, a scrolling centre that shows a name grid, a PIN pad or a PIN setup
 * form, and pinned buttons to report a problem or detach the device. Remembered local state
 * (selected, pin, pinError, pinBusy and the dialog flags) decides which centre branch and overlays
 * render. Store calls such as staffLogin, loadStaff, logoutDevice and setKioskLocal either run on
 * the composable's coroutine scope or are called directly from click handlers. Debug fields on the
 * store can preselect a person, prefill the PIN or open the ticket sheet when the screen first
 * appears.
 */
package de.quarerix.kasse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

/**
 * Draws the whole screen from store state. All interaction state is remembered here and lost when
 * this composable leaves the composition.
 */
@Composable
internal fun StaffLoginView(store: AppStore) {
    val tl = TL
    val scope = rememberCoroutineScope()
    // The initial selection is computed once, because remember has no keys, so later changes to
    // the debug fields or to staffList never reselect anyone. With debugPinPad the first listed
    // person is chosen. With debugPinSetup set, the first person with can_set_pin is chosen. If
    // nobody matches, firstOrNull yields null and the name grid shows.
    var selected by remember {
        mutableStateOf(
            when {
                store.debugPinPad -> store.staffList.firstOrNull()
                store.debugPinSetup != null -> store.staffList.firstOrNull { it.can_set_pin }
                else -> null
            }
        )
    }
    // The PIN starts prefilled only in debug pad mode. Otherwise it starts empty.
    var pin by remember { mutableStateOf(if (store.debugPinPad) "12" else "") }
    var pinError by remember { mutableStateOf(false) }
    var pinBusy by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    var showDisconnect by remember { mutableStateOf(false) }
    var showTicket by remember { mutableStateOf(false) }
    var showDeviceMenu by remember { mutableStateOf(false) }
    // Keyed on debugSheet, so this runs again whenever that value changes. Only the value
    // "ticketpin" opens the ticket sheet. Any other value leaves showTicket as it is.
    LaunchedEffect(store.debugSheet) { if (store.debugSheet == "ticketpin") showTicket = true }

    Box(Modifier.fillMaxSize().background(tl.panel), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // Header: logo, business and device name
            if (store.isDemo) DemoBar(store, LL("Demo · beliebige PIN", "Demo · any PIN"))
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KasseLogo(size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        store.tenant?.name ?: L("Kasse"),
                        color = tl.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Without a device, the subtitle still renders, using seat 0 and an empty
                    // name.
                    Text(
                        L("Kasse {0} · {1}", store.device?.seat ?: 0, store.device?.name ?: ""),
                        color = tl.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                LangMenu()
                Spacer(Modifier.width(8.dp))
                // The Box holds both the round button and the DropdownMenu so the menu is placed
                // at the button.
                Box {
                    Surface(
                        onClick = { showDeviceMenu = true },
                        modifier = Modifier.size(44.dp),
                        shape = CircleShape,
                        color = tl.fill,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(Icons.Default.MoreHoriz, L("Geräte-Einstellungen"), tint = tl.ink)
                        }
                    }
                    // Each item closes the menu before it acts, so the menu never stays open
                    // behind a dialog or sheet.
                    DropdownMenu(expanded = showDeviceMenu, onDismissRequest = { showDeviceMenu = false }) {
                        DropdownMenuItem(
                            text = { Text(L("Kiosk-Modus aktivieren")) },
                            onClick = {
                                showDeviceMenu = false
                                // Whatever the label says, this toggles: an active kiosk mode is
                                // switched off, otherwise on (device owner only).
                                val on = !Kiosk.active
                                if (Kiosk.setEnabled(ctx, on)) store.setKioskLocal(on)
                            },
                            leadingIcon = { Icon(Icons.Outlined.Lock, null) },
                        )
                        // This only raises the same showTicket flag as the pinned "report a
                        // problem" button below.
                        DropdownMenuItem(
                            text = { Text(L("Fehler melden")) },
                            onClick = { showDeviceMenu = false; showTicket = true },
                            leadingIcon = { Icon(Icons.Outlined.Feedback, null) },
                        )
                        // This item does not detach the device. It only opens the confirmation
                        // dialog at the end of this function.
                        DropdownMenuItem(
                            text = { Text(L("Gerät trennen"), color = tl.danger) },
                            onClick = { showDeviceMenu = false; showDisconnect = true },
                            leadingIcon = {
                                Icon(Icons.AutoMirrored.Outlined.Logout, null, tint = tl.danger)
                            },
                        )
                    }
                }
            }

            // Body centre: setup form, PIN pad or name picker; this area
            // scrolls while the support buttons below stay pinned
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A local copy of the delegated state, so the null checks below smart-cast and
                // every branch works on one consistent value.
                val sel = selected
                Spacer(Modifier.height(12.dp))
                // Branches are checked in order. The setup form appears only for a person without
                // a PIN who may set one. A person with has_pin false and can_set_pin false falls
                // through to the PIN pad.
                if (sel != null && !sel.has_pin && sel.can_set_pin) {
                    // The completion callback clears the selection and the PIN, which returns to
                    // the name grid.
                    PinSetupForm(store, sel, Modifier.padding(horizontal = 20.dp).widthIn(max = 420.dp)) {
                        selected = null; pin = ""
                    }
                } else if (sel != null) {
                    Avatar(sel.name, 64.dp)
                    Text(sel.name, color = tl.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp, bottom = 20.dp))
                    // The PIN pad gets the expected PIN length from sel.pin_len and shows the
                    // error prompt while pinError is true. Its last argument is the submit action.
                    PinPad(
                        if (pinError) L("PIN falsch") else L("PIN eingeben"),
                        pin,
                        { pin = it },
                        pinBusy,
                        sel.pin_len,
                        {
                            scope.launch {
                                // pinError is updated only after staffLogin returns. It stays true
                                // while the user types again and is recalculated on the next
                                // submit; the keys are locked only while the check runs.
                                pinBusy = true
                                // staffLogin returns a Boolean. A false result sets pinError, and
                                // a true result clears it. On success the PIN is not cleared here.
                                pinError = !store.staffLogin(sel, pin)
                                pinBusy = false
                                // After a failed attempt the entered digits are wiped so the next
                                // try starts empty.
                                if (pinError) pin = ""
                            }
                        },
                    )
                    // All three values are reset so the next person picked does not start with a
                    // stale PIN or error prompt.
                    TextButton(onClick = { selected = null; pin = ""; pinError = false }, modifier = Modifier.padding(top = 12.dp).heightIn(min = 48.dp)) {
                        Text(L("Andere Person wählen"), color = tl.highlight, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    Text(LL("Wer bist du?", "Who are you?"), color = tl.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(LL("Name antippen und mit deiner PIN anmelden.", "Tap your name and sign in with your PIN."), color = tl.secondary, fontSize = 16.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 24.dp))
                    BoxWithConstraints(Modifier.padding(horizontal = 20.dp).widthIn(max = 860.dp)) {
                        // Sets the column count from the available width at 150dp per column, kept
                        // between 2 and 4. For example, 620dp gives 4.13, so 4 columns; 280dp
                        // gives 1, raised to 2; and the 860dp cap gives 5, lowered to 4.
                        val cols = (maxWidth / 150.dp).toInt().coerceIn(2, 4)
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The staff list is split into rows of cols entries, so only the last
                            // row can be shorter. An empty list produces no rows.
                            store.staffList.chunked(cols).forEach { rowItems ->
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    rowItems.forEach { staff ->
                                        StaffTile(staff, Modifier.weight(1f)) { selected = staff; pin = "" }
                                    }
                                    // The short last row is padded with weighted spacers so its
                                    // tiles keep the width of full rows. For example, 5 people in
                                    // 4 columns gives a second row of 1 tile and 3 spacers.
                                    repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }
                    // A staff hint takes precedence over the empty-list message, so at most one of
                    // the two shows. The hint's top gap drops to 0 when no tiles are above it.
                    val hint = store.staffHint
                    if (hint != null) {
                        StaffHintCard(
                            hint, store.staffAdminUrl,
                            Modifier.padding(start = 20.dp, top = if (store.staffList.isEmpty()) 0.dp else 20.dp, end = 20.dp),
                        ) { scope.launch { store.loadStaff() } }
                    } else if (store.staffList.isEmpty()) {
                        Text(L("Keine aktiven Mitarbeiter mit PIN hinterlegt."), color = tl.secondary, modifier = Modifier.padding(20.dp))
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // Support + operator logout — pinned, always reachable
            Row(Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { showTicket = true }, modifier = Modifier.heightIn(min = 48.dp)) {
                    Icon(Icons.Outlined.Feedback, null, tint = tl.secondary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(LL("Fehler melden", "Report a problem"), color = tl.secondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                TextButton(onClick = { showDisconnect = true }, modifier = Modifier.heightIn(min = 48.dp)) {
                    Icon(Icons.AutoMirrored.Outlined.Logout, null, tint = tl.secondary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(LL("Betrieb wechseln", "Switch business"), color = tl.secondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // The sheet is tagged "PIN". Closing it only lowers the flag, and the flag can be raised from
    // the header menu, the pinned button or the debug effect.
    if (showTicket) ReportProblemSheet(store, "PIN") { showTicket = false }

    // Device detach (operator logout) — confirmation, then disconnect
    if (showDisconnect) {
        // Confirming hides the dialog first and then launches logoutDevice. Dismissing or
        // cancelling only hides the dialog and changes nothing else.
        AlertDialog(
            onDismissRequest = { showDisconnect = false },
            title = { Text(L("Gerät trennen?")) },
            text = {
                Text(
                    L(
                        "Dieses Gerät wechselt in den Einrichtungsmodus. Nur neu pairen, wenn die Kasse stillliegt.",
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = { showDisconnect = false; scope.launch { store.logoutDevice() } }) {
                    Text(L("Gerät trennen"), color = tl.danger)
                }
            },
            dismissButton = { TextButton(onClick = { showDisconnect = false }) { Text(L("Abbrechen")) } },
        )
    }
}
