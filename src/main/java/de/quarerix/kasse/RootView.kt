package de.quarerix.kasse

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Any failure, such as no app handling the URL, is swallowed, so the call may silently do nothing.
 */
fun openUrl(ctx: Context, url: String) {
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) { }
}

@Composable
fun RootView(store: AppStore, debug: Map<String, String>) {
    val tl = TL
    // Keyed on Unit, so start runs once per entry into composition.
    LaunchedEffect(Unit) { store.start(debug) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Staff and POS sessions count as logged in; the notification permission is only
    // requested once a session exists.
    val loggedIn = store.phase is AppStore.Phase.Staff || store.phase is AppStore.Phase.Pos
    // The print station service may only run while a user is logged in.
    LaunchedEffect(loggedIn, PrintStation.enabled) {
        // Während Loading nichts starten. Nach Logout sofort stoppen.
        if (store.phase is AppStore.Phase.Loading) return@LaunchedEffect

        if (loggedIn && PrintStation.enabled) {
            if (PrintStationService.needsNotificationPermission(context)) {
                // Prompt-Dialog über die Activity triggern.
                (context as? android.app.Activity)?.requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    41
                )
            }
        }
        // Runs even when the permission prompt was skipped or denied, and with loggedIn false
        // after logout, so the service is stopped too.
        PrintStation.sync(context, loggedIn)
    }

    // Keep the screen on while logged in with the print station enabled.
    val view = androidx.compose.ui.platform.LocalView.current
    androidx.compose.runtime.DisposableEffect(loggedIn, PrintStation.enabled) {
        view.keepScreenOn = loggedIn && PrintStation.enabled
        // Also runs before each re-run with new keys and when RootView leaves composition, so the
        // flag never stays set.
        onDispose { view.keepScreenOn = false }
    }

    // Overlay-Host bereitstellen.
    val host = androidx.compose.runtime.remember { OverlayHost() }
    androidx.compose.runtime.CompositionLocalProvider(LocalOverlayHost provides host) {
        RootViewContent(tl, store, host)
    }
}
