/*
 * Compose DisposableEffect result: disposing shuts down the executor, then closes the ML Kit
 * barcode scanner.
 */
package de.quarerix.kasse

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class CameraScannerDisposable(private val executor: ExecutorService, private val scanner: BarcodeScanner) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
        scanner.close()
    }
}
