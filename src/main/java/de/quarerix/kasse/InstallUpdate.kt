/*
 * Awaits Kiosk.installApk, hands its result to onErr, then calls onBusy(false).
 */
package de.quarerix.kasse

import android.content.Context

suspend fun installUpdate(ctx: Context, url: String, onErr: (String?) -> Unit, onBusy: (Boolean) -> Unit) {
    val err = Kiosk.installApk(ctx, url)
    onErr(err)
    onBusy(false)
}
