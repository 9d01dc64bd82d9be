/*
 * Turns accelerometer readings into a remembered boolean state that flips to true on a forward
 * tilt and back to false on a backward tilt. A listener is registered once when the composable
 * enters composition and unregistered when it leaves. Each event picks the axis that matches the
 * current display rotation and feeds it into an exponential moving average.
 */
package de.quarerix.kasse

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Schaltet auf TRUE, wenn das Handy nach VORNE gekippt wird, auf FALSE beim Zurückkippen. */
@Composable
fun rememberTiltFlip(): State<Boolean> {
    val ctx = LocalContext.current
    val state = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var fwd = 0f
        val sensorListener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // Rotation is read again on every event, and any failure counts as rotation 0.
                val rot = try { if (Build.VERSION.SDK_INT >= 30) { ctx.display?.rotation ?: 0 } else { @Suppress("DEPRECATION") wm.defaultDisplay.rotation } } catch (t: Throwable) { 0 }
                val f = when (rot) { 1 -> e.values[0]; 2 -> -e.values[1]; 3 -> -e.values[0]; else -> e.values[1] }
                // Smoothing example: starting from 0, two readings of -8 give -2 and then -3.5,
                // which crosses the threshold.
                fwd = fwd * 0.75f + f * 0.25f
                // Geglätteter Wert mit Hysterese: Kippen unter -3 m/s², Zurückkippen über 3 m/s²
                if (fwd < -3.0f && !state.value) state.value = true
                else if (fwd > 3.0f && state.value) state.value = false
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        // Without an accelerometer, nothing is registered and the state stays false.
        if (accel != null) sm.registerListener(sensorListener, accel, SensorManager.SENSOR_DELAY_UI)
        onDispose { sm.unregisterListener(sensorListener) }
    }
    return state
}
