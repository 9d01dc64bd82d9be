@file:JvmName("PerfKt")

package de.quarerix.kasse

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent

/** Meldet jedes Zeichnen an Perf.shown, das nur den ersten Frame nach Perf.mark loggt (no-op ohne Perf.on). */
fun Modifier.perfShown(name: String): Modifier =
    if (!Perf.on) this else drawWithContent { drawContent(); Perf.shown(name) }
