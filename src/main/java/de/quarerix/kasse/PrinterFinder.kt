package de.quarerix.kasse

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Legt den gefundenen Drucker an und druckt sofort einen Testbon. */
internal suspend fun addPrinterAndTestBon(
    store: AppStore,
    printer: FoundPrinter,
    onDone: (Boolean) -> Unit,
    name: MutableState<String>,
    width: MutableIntState,
    bons: MutableState<Boolean>,
    receipts: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The name is trimmed before sending.
    val added = store.addPrinter(
        name.value.trim(),
        printer.host,
        printer.port,
        width.intValue,
        bons.value,
        receipts.value,
    )
    // A null result means the printer was not created, so only the busy flag is cleared and onDone
    // is never called.
    if (added == null) { busy.value = false; return }
    val printed = store.printTestBon(added)
    // A failed test bon still counts as added; the message is flagged by !printed and onDone(true)
    // still runs.
    store.show(
        if (printed) L("Drucker „{0}“ angelegt — Testbon gedruckt", added.name)
        else L("Drucker „{0}“ angelegt — Testbon kam nicht an ({1})", added.name, "${added.host}:${added.port}"),
        !printed,
    )
    busy.value = false
    onDone(true)
}
