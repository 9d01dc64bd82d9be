package de.quarerix.kasse

import android.content.Context

/**
 * The error text from the installer is shown as returned, and busy is cleared only after the
 * install call finishes.
 */
suspend fun downloadUpdate(ctx: Context, apk: String, onErr: (String?) -> Unit, onBusy: (Boolean) -> Unit) {
    val err = Kiosk.installApk(ctx, apk)
    onErr(err)
    onBusy(false)
}
