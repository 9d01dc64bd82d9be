/*
 * Keeps the print station loop running as a foreground service, shown by a low-priority ongoing
 * notification. Each start command sets up the channel and notification again, then launches
 * PrintStation.loop only if no loop coroutine is active. The loop is given a callback that stops
 * the service. PrintStation.running is true only while that coroutine runs. Destroying the service
 * cancels the scope and with it the loop.
 */
package de.quarerix.kasse

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Vordergrund-Dienst der Druckstation: hält [PrintStation.loop] mit Benachrichtigung am Laufen. */
class PrintStationService : Service() {
    /**
     * The loop coroutine lives in this scope, so cancelling it in onDestroy ends the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel that already exists does not add a second one, so repeated starts can
        // run this safely each time.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, L("Druckstation"), NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentTitle(L("Druckstation"))
            .setContentText(L("Keksu Kasse druckt Bons"))
            .setOngoing(true)
            .build())
        // Erneute Starts (sync) lassen eine laufende Schleife weiterlaufen.
        if (job?.isActive != true) job = scope.launch {
            PrintStation.running = true
            // The finally block clears the flag whether the loop returns, throws or is cancelled.
            try { PrintStation.loop(this@PrintStationService) { stopSelf() } } finally { PrintStation.running = false }
        }
        // START_STICKY asks the system to restart the service after it is killed. The restart
        // calls onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "station"

        /** Android 13+: ohne Erlaubnis bleibt die Benachrichtigung unsichtbar. */
        fun needsNotificationPermission(ctx: Context): Boolean =
            Build.VERSION.SDK_INT >= 33 &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    }
}
