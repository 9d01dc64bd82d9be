package de.quarerix.kasse

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

/**
 * Kamera-Vorschau mit Barcode-/QR-Erkennung (CameraX + ML Kit).
 * Fragt die Kamera-Berechtigung an; [onCode] kommt auf dem Main-Thread, einmal je neuem Code.
 * Ohne Berechtigung oder ohne Kamera (z. B. unter Robolectric) bleibt ein schlichter Hinweis stehen.
 */
@Composable
fun CameraScanner(modifier: Modifier = Modifier, onCode: (String) -> Unit) {
    val ctx = LocalContext.current
    // Ohne Kamera-Hardware wird weder gefragt noch CameraX gestartet.
    val hatKamera = remember { ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    var erlaubt by remember { mutableStateOf(kameraErlaubt(ctx)) }
    var abgelehnt by remember { mutableStateOf(false) }
    var fehler by remember { mutableStateOf(false) }
    val anfrage = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        erlaubt = ok
        abgelehnt = !ok
    }
    LaunchedEffect(hatKamera) {
        if (hatKamera && !erlaubt) {
            try { anfrage.launch(Manifest.permission.CAMERA) } catch (_: Exception) { abgelehnt = true }
        }
    }
    // Zurück aus den Einstellungen: Berechtigung erneut prüfen.
    LifecycleResumeEffect(Unit) {
        if (!erlaubt && kameraErlaubt(ctx)) { erlaubt = true; abgelehnt = false }
        onPauseOrDispose { }
    }

    when {
        !hatKamera || fehler -> KameraHinweis(modifier, L("Keine Kamera gefunden"))
        abgelehnt -> KameraHinweis(modifier, L("Kamerazugriff in den Android-Einstellungen erlauben"))
        !erlaubt -> KameraHinweis(modifier, "")
        else -> KameraVorschau(modifier, onCode) { fehler = true }
    }
}

private fun kameraErlaubt(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/** Schlichte Fläche mit Text statt der Vorschau. */
@Composable
private fun KameraHinweis(modifier: Modifier, text: String) {
    Box(modifier.background(TL.soft), contentAlignment = Alignment.Center) {
        if (text.isNotEmpty()) Text(text, color = TL.secondary, fontSize = 14.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(16.dp))
    }
}

/** Vorschau + Analyse, an den Lebenszyklus gebunden; [beiFehler] wenn keine Kamera zu binden ist. */
@Composable
private fun KameraVorschau(modifier: Modifier, onCode: (String) -> Unit, beiFehler: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val aktuellerCallback by rememberUpdatedState(onCode)
    val executor = remember { Executors.newSingleThreadExecutor() }
    val scanner = remember { BarcodeScanning.getClient() }
    DisposableEffect(Unit) { CameraScannerDisposable(executor, scanner) }
    val vorschau = remember {
        PreviewView(ctx).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    DisposableEffect(owner) {
        var aktiv = true
        var letzter: String? = null // nur auf dem Main-Thread gelesen/geschrieben
        val main = ContextCompat.getMainExecutor(ctx)
        val preview = Preview.Builder().build()
        val analyse = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analyse.setAnalyzer(executor) { bild ->
            lies(scanner, bild, main) { code ->
                if (aktiv && code != letzter) { letzter = code; aktuellerCallback(code) }
            }
        }
        var provider: ProcessCameraProvider? = null
        val future = try { ProcessCameraProvider.getInstance(ctx) } catch (_: Exception) { null }
        if (future == null) beiFehler()
        future?.addListener({
            if (!aktiv) return@addListener
            try {
                val p = future.get()
                val wahl = when {
                    p.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) -> CameraSelector.DEFAULT_BACK_CAMERA
                    p.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) -> CameraSelector.DEFAULT_FRONT_CAMERA
                    else -> null
                }
                if (wahl == null) { beiFehler(); return@addListener }
                preview.setSurfaceProvider(vorschau.surfaceProvider)
                p.bindToLifecycle(owner, wahl, preview, analyse)
                provider = p
            } catch (_: Exception) {
                beiFehler()
            }
        }, main)
        onDispose {
            aktiv = false
            analyse.clearAnalyzer()
            try { provider?.unbind(preview, analyse) } catch (_: Exception) { }
        }
    }

    AndroidView(factory = { vorschau }, modifier = modifier)
}

/** Ein Bild an ML Kit geben; das Bild wird in jedem Fall wieder freigegeben. */
@androidx.annotation.OptIn(markerClass = [ExperimentalGetImage::class])
private fun lies(scanner: BarcodeScanner, bild: ImageProxy, main: java.util.concurrent.Executor, gefunden: (String) -> Unit) {
    val media = bild.image
    if (media == null) { bild.close(); return }
    try {
        scanner.process(InputImage.fromMediaImage(media, bild.imageInfo.rotationDegrees))
            .addOnSuccessListener(main) { codes ->
                codes.firstNotNullOfOrNull { it.rawValue?.takeIf { v -> v.isNotBlank() } }?.let(gefunden)
            }
            .addOnCompleteListener { bild.close() }
    } catch (_: Exception) {
        // Scanner schon geschlossen (Composable verlassen): Bild verwerfen.
        bild.close()
    }
}
