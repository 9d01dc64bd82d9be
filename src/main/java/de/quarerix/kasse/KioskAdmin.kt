package de.quarerix.kasse

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle

/** Geräteverwaltung der Kasse (Device Owner für den Kiosk-Modus, siehe [Kiosk]). */
class KioskAdmin : DeviceAdminReceiver() {
    // Nach der Einrichtung per Kiosk-QR: Einrichtungscode aus den Admin-Extras merken.
    override fun onProfileProvisioningComplete(ctx: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        Kiosk.savePending(ctx, intent.getParcelableExtra<PersistableBundle>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE))
    }
}
