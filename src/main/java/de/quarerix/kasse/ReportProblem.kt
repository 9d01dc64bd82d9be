/*
 * Collects a free-text problem report and an optional email, then sends them to the server's
 * "ticket" call together with the given screen name and a device string. ReportProblemSheet only
 * wraps ReportProblemForm in a fully expanded bottom sheet. The form keeps its input, a busy flag,
 * an error message and the server response in remembered state. Sending is enabled only once the
 * trimmed description has at least 5 characters and no request is running. A non-null response
 * replaces the whole form with a thank-you view whose Close button, like Cancel and dismissing the
 * sheet, calls onClose.
 */
package de.quarerix.kasse

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.io.IOException

/** Geräte-Label (Hersteller Modell Android-Version). */
fun deviceLabel(): String =
    "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}"

/**
 * „Fehler melden“-Formular als Bottom Sheet: der Screen-Name wird übergeben, der Nutzer
 * liefert freie Beschreibung (+ optional E-Mail). onClose wird nach Erfolg (oder Abbruch)
 * aufgerufen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportProblemSheet(store: AppStore, screen: String, onClose: () -> Unit) {
    val tl = TL
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = tl.panel,
    ) { ReportProblemForm(store, screen, onClose) }
}

/**
 * Can also be placed outside the sheet; all state below is remembered, so it survives
 * recomposition but starts empty each time the form enters composition.
 */
@Composable
fun ReportProblemForm(store: AppStore, screen: String, onClose: () -> Unit) {
    val tl = TL
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // While true, both fields and the send button are disabled, so text and email cannot change
    // under a running request.
    var busy by remember { mutableStateOf(false) }
    // Shown below the fields in the danger colour; editing either field clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // The server reply; once set, the form is not shown again.
    var done by remember { mutableStateOf<TicketResponse?>(null) }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = tl.ink,
        unfocusedTextColor = tl.ink,
        focusedContainerColor = tl.card,
        unfocusedContainerColor = tl.card,
        cursorColor = tl.accent,
        focusedBorderColor = tl.accent,
        unfocusedBorderColor = tl.line,
        focusedLabelColor = tl.accent,
        unfocusedLabelColor = tl.secondary,
    )

    // imePadding keeps the fields above the keyboard, and verticalScroll lets the column scroll
    // when the long description field no longer fits.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Copying the delegated state into a local lets the null check smart-cast d for the id
        // access below.
        val d = done
        if (d != null) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Filled.CheckCircle, null,
                    Modifier.size(56.dp), tint = tl.highlight,
                )
                // Appends the ticket id only when the reply has one, e.g. id 42 gives "… (#42)"; a
                // null id adds nothing.
                Text(
                    LL("Danke! Deine Meldung ist bei uns angekommen.",
                        "Thank you! We have received your report.") +
                        (d.id?.let { " (#$it)" } ?: ""),
                    color = tl.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                TLButton(LL("Schließen", "Close"), onClick = onClose)
            }
            // Leaves the column early so none of the input controls are composed after success.
            return@Column
        }

        Title(LL("Fehler melden", "Report a problem"))
        Text(
            LL(
                "Was ist passiert? Beschreibe kurz, was du gemacht hast und was nicht geklappt hat. Die Meldung geht direkt an das Keksu-Team.",
                "What happened? Briefly describe what you did and what went wrong. " +
                    "Your report goes straight to the Keksu team.",
            ),
            color = tl.secondary, fontSize = 16.sp,
        )

        OutlinedTextField(
            value = text,
            onValueChange = { text = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            textStyle = LocalTextStyle.current.copy(fontSize = 16.sp),
            label = { Text(LL("Beschreibung", "Description")) },
            maxLines = 12,
            minLines = 6,
            shape = RoundedCornerShape(Radius),
            colors = fieldColors,
        )

        // Input is trimmed on every change, so leading or trailing spaces never stay in the field;
        // an empty value is left out of the payload.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim(); error = null },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !busy,
            textStyle = LocalTextStyle.current.copy(fontSize = 16.sp),
            label = { Text(LL("E-Mail (optional)", "Email (optional)")) },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(Radius),
            colors = fieldColors,
        )

        if (error != null) Text(
            error!!, color = tl.danger, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )

        // The hint appears only after typing starts; e.g. "  ab " trims to 2 characters, so the
        // hint shows and sending stays disabled.
        if (text.trim().length < 5 && text.isNotEmpty()) Text(
            LL("Bitte mindestens 5 Zeichen.", "Please enter at least 5 characters."),
            color = tl.secondary, fontSize = 16.sp,
        )

        // Same 5-character threshold as the hint, measured on the trimmed text.
        val canSend = text.trim().length >= 5 && !busy
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TLButton(LL("Abbrechen", "Cancel"), onClick = onClose,
                modifier = Modifier.weight(1f), kind = BtnKind.Outline)
            TLButton(
                if (busy) LL("Senden …", "Sending …")
                else LL("Meldung senden", "Send report"),
                enabled = canSend,
                modifier = Modifier.weight(1.4f),
                onClick = {
                    if (!store.online) {
                        error = LL(
                            "Keine Internetverbindung. Bitte später noch einmal senden — Meldungen werden nicht offline gespeichert.",
                            "No internet connection. Please try again later — reports are not stored offline.",
                        )
                        return@TLButton
                    }
                    busy = true; error = null
                    scope.launch {
                        try {
                            // Built inside the coroutine from current state; the trimmed
                            // description is sent, not the raw field value.
                            val payload = mutableMapOf(
                                "description" to text.trim(),
                                "screen" to screen,
                                "device" to deviceLabel(),
                            )
                            if (email.isNotEmpty()) payload["email"] = email
                            // On success the reply becomes done, which switches the view to the
                            // confirmation on the next recomposition.
                            done = store.api.callRaw("ticket", payload, TicketResponse::class.java)
                        } catch (e: ApiError) {
                            // An ApiError's own message is shown as it is; only a missing message
                            // falls back to the generic text.
                            error = e.message ?: LL("Senden fehlgeschlagen.", "Sending failed.")
                        } catch (e: IOException) {
                            // Input/output failures get a fixed "cannot reach server" text rather
                            // than the exception message.
                            error = LL("Keine Verbindung zum Server. Bitte später noch einmal senden.",
                                "Could not reach the server. Please try again later.")
                        } catch (e: Exception) {
                            // Any other exception is shown with its message, or the generic text
                            // if it has none.
                            error = e.message ?: LL("Senden fehlgeschlagen.", "Sending failed.")
                        }
                        // Runs after success and after each caught failure, re-enabling the fields
                        // and the send button so the user can retry.
                        busy = false
                    }
                },
            )
        }
    }
}
