package de.quarerix.kasse

import androidx.compose.runtime.MutableState

/** Mit Trinkgeld kassieren. */
internal suspend fun payFlowWithTip(
    tip: Double, counter: Boolean,
    store: AppStore, onClose: (Boolean) -> Unit,
    method: MutableState<PayMethod>, discountId: MutableState<Int?>,
    step: MutableState<PayStep>, parkedName: MutableState<String>,
    sel: MutableState<SplitSelection?>,
) {
    // Only adds the tip; sendPayment receives the same arguments with tip passed last.
    sendPayment(counter, store, onClose, method, discountId, step, parkedName, sel, tip)
}
