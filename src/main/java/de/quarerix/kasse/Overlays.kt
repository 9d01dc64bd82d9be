/*
 * Lifts composable content out of its place in the tree into layers held by an OverlayHost, and
 * builds a sheet, a full-screen panel and a confirmation dialog on top of that. Overlay registers
 * a layer with the host from LocalOverlayHost while its caller is in composition and removes it on
 * dispose. OverlaySlot, placed where the host's UI is drawn, composes every registered layer and
 * then the host's own content. Without a provided host, overlays draw inline instead. Each panel
 * animates in through Animatable progress and sends back presses and scrim taps to its most recent
 * dismiss callback.
 */
package de.quarerix.kasse

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The default null makes Overlay draw its content in place instead of registering a layer.
 */
val LocalOverlayHost = staticCompositionLocalOf<OverlayHost?> { null }

/** Zeichnet alle registrierten Schichten des Hosts und danach dessen eigenen Inhalt. */
@Composable
fun OverlaySlot(host: OverlayHost) {
    // Keying by the layer object keeps each layer's composition state with it when layers before
    // it are added or removed, so remembered state and running animations are not reset.
    host.layers.forEach { layer -> key(layer) { layer.content() } }
    host.content?.invoke()
}

/** Hebt den Inhalt in den nächsten Overlay-Host. Ohne Host wird er direkt gezeichnet. */
@Composable
internal fun Overlay(content: @Composable () -> Unit) {
    val host = LocalOverlayHost.current
    if (host == null) {
        content()
        return
    }
    // Captures the call site's composition locals, such as LocalDensity and LocalContext read by
    // the panels below, so the content still sees them when OverlaySlot composes it elsewhere in
    // the tree.
    val localsAtOverlay = currentCompositionLocalContext
    val wrapped: @Composable () -> Unit = { CompositionLocalProvider(localsAtOverlay) { content() } }
    // Created once per call site and kept as the same instance, because it is both the key in
    // OverlaySlot and the handle passed to remove on dispose.
    val layer = remember { OverlayLayer(wrapped) }
    // Runs after every successful recomposition, so the layer always holds the lambda built from
    // the newest parameters without being replaced.
    SideEffect { layer.content = wrapped }
    // Registration follows the caller's lifetime and the host: a new host gets the layer after it
    // is removed from the old one, and leaving composition removes it.
    DisposableEffect(host) {
        host.layers.add(layer)
        onDispose { host.layers.remove(layer) }
    }
}

/**
 * Returns progress from 0 to 1 that animates once, over ms milliseconds, when the caller enters
 * composition. When animationsOff is true it starts at 1, so animateTo ends at once and nothing
 * moves.
 */
@Composable
internal fun rememberAppear(ms: Int = 160): Animatable<Float, AnimationVector1D> {
    val context = LocalContext.current
    return remember { Animatable(if (animationsOff(context)) 1f else 0f) }.also { anim ->
        LaunchedEffect(Unit) { anim.animateTo(1f, tween(ms)) }
    }
}

/// Zeigt ein modales Panel am oberen oder unteren Rand der App.
@Composable
fun OverlaySheet(
    onDismiss: () -> Unit,
    color: Color = TL.panel,
    full: Boolean = false,
    handle: Boolean = true,
    dismissible: Boolean = true,
    visible: Boolean = true,
    fromTop: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) = Overlay {
    val density = LocalDensity.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Drag offset in pixels added to the panel's translation; it is 0 or points away from the
    // anchored edge.
    val slide = remember { Animatable(0f) }
    // Last measured panel height in pixels; 0 until the first layout pass.
    val heightPx = remember { mutableIntStateOf(0) }
    // Einblend-Fortschritt: steuert die Deckkraft des Hintergrunds und den Versatz des Panels.
    val fade = remember { Animatable(if (!visible || animationsOff(context)) 1f else 0f) }
    // Each time the sheet becomes visible, leftover drag offset is cleared and fade runs to 1; on
    // hiding, fade snaps to 0 so the next showing animates again.
    LaunchedEffect(visible) {
        if (visible) {
            slide.snapTo(0f)
            if (animationsOff(context)) fade.snapTo(1f) else fade.animateTo(1f)
        } else {
            fade.snapTo(0f)
        }
    }
    // Gesture and back callbacks read this, so they call the onDismiss passed most recently even
    // if they were set up in an earlier composition.
    val latestDismiss by rememberUpdatedState(onDismiss)
    // Back only closes a shown, dismissible sheet; otherwise the press is left to other handlers.
    BackHandler(dismissible && visible) { latestDismiss() }
    val layerModifier = if (visible) {
        Modifier.fillMaxSize()
            .graphicsLayer { alpha = fade.value }
            .background(Color.Black.copy(alpha = 0.32f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { if (dismissible) latestDismiss() }
    } else {
        // A hidden sheet stays composed, so its content keeps its state, but it is moved 100,000
        // pixels down, drawn transparent and has no click handler, so it neither shows nor catches
        // taps.
        Modifier.fillMaxSize().offset { IntOffset(0, 100_000) }.graphicsLayer { alpha = 0f }
    }
    // Leaves a gap on the side away from the anchored edge: a bottom sheet keeps 48dp below the
    // status bar, or 8dp when full; a top sheet keeps 48dp at the bottom.
    Box(
        layerModifier.statusBarsPadding().padding(
            top = if (fromTop) 0.dp else if (full) 8.dp else 48.dp,
            bottom = if (fromTop) 48.dp else 0.dp
        ),
        contentAlignment = if (fromTop) Alignment.TopCenter else Alignment.BottomCenter
    ) {
        // Ziehen verschiebt das Panel nur vom Rand weg.
        val dragState = rememberDraggableState { delta ->
            scope.launch {
                // snapTo suspends, so each drag delta is applied in its own coroutine from the
                // current offset.
                val moved = slide.value + delta
                // Clamping lets a bottom sheet move only down (offset at least 0) and a top sheet
                // only up (offset at most 0).
                slide.snapTo(if (fromTop) moved.coerceAtMost(0f) else moved.coerceAtLeast(0f))
            }
        }
        // While fading in, the panel is shifted 35% of its height toward its edge, scaled by the
        // remaining progress: a 1000px bottom sheet starts 350px low and is 175px low at fade 0.5;
        // before measurement 400dp stands in for the height. On drag release, pulling more than
        // 120dp away from the edge dismisses, otherwise slide animates back to 0.
        Column(
            Modifier.widthIn(max = 720.dp).fillMaxWidth().then(if (full) Modifier.fillMaxHeight() else Modifier)
                .onSizeChanged { heightPx.intValue = it.height }
                .graphicsLayer { translationY = (1 - fade.value) * (if (heightPx.intValue > 0) heightPx.intValue.toFloat() else with(density) { 400.dp.toPx() }) * (if (fromTop) -0.35f else 0.35f) + slide.value }
                .background(color, if (fromTop) RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp) else RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                // Klicks im Panel erreichen den Hintergrund nicht.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
                .draggable(
                    dragState, Orientation.Vertical, enabled = dismissible && visible,
                    onDragStopped = { _ ->
                        val pulled = if (fromTop) -slide.value else slide.value
                        if (pulled > with(density) { 120.dp.toPx() }) latestDismiss() else slide.animateTo(0f)
                    }
                )
                .then(if (!fromTop) Modifier.navigationBarsPadding() else Modifier).imePadding(),
            content = {
                if (handle && !fromTop) Box(Modifier.fillMaxWidth().height(22.dp), contentAlignment = Alignment.Center) {
                    // A 36 by 4dp pill on the panel's inner edge, above the content for a bottom
                    // sheet.
                    Box(Modifier.size(36.dp, 4.dp).background(TL.secondary.copy(alpha = 0.4f), CircleShape))
                }
                content()
                if (handle && fromTop) Box(Modifier.fillMaxWidth().height(22.dp), contentAlignment = Alignment.Center) {
                    // For a top sheet the pill follows the content, at the edge facing the middle
                    // of the screen.
                    Box(Modifier.size(36.dp, 4.dp).background(TL.secondary.copy(alpha = 0.4f), CircleShape))
                }
            }
        )
    }
}

/// Zeigt den Inhalt vollflächig über der App. Klicks werden abgefangen und erreichen nichts dahinter.
@Composable
fun OverlayFull(onBack: (() -> Unit)?, color: Color = TL.panel, content: @Composable BoxScope.() -> Unit) = Overlay {
    val density = LocalDensity.current
    // Fades in while rising 32dp over 160ms; at progress 0.5 it is half transparent and 16dp low.
    val anim = rememberAppear(160)
    val latestBack by rememberUpdatedState(onBack)
    // With onBack null no handler is active and back goes elsewhere; there is no scrim, so tapping
    // never closes this panel.
    BackHandler(onBack != null) { latestBack?.invoke() }
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = anim.value; translationY = (1 - anim.value) * with(density) { 32.dp.toPx() } }.background(color).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }, contentAlignment = Alignment.TopStart) { content() }
}

/// Zeigt einen kurzen Dialog zum Bestätigen.
@Composable
fun TLAlert(
    onDismiss: () -> Unit,
    title: String,
    confirm: String,
    onConfirm: () -> Unit,
    confirmColor: Color = TL.highlight,
    confirmEnabled: Boolean = true,
    dismiss: String? = L("Abbrechen"),
    onDismissButton: (() -> Unit)? = null,
    text: String? = null,
    maxWidth: Dp = 440.dp,
    body: (@Composable ColumnScope.() -> Unit)? = null,
) = Overlay {
    val tl = TL
    // The scrim fades in over 140ms while the card grows from 94% to 100% size, e.g. 97% at
    // progress 0.5.
    val anim = rememberAppear(140)
    val latestDismiss by rememberUpdatedState(onDismiss)
    // Always enabled, so back dismisses even when no dismiss button is shown.
    BackHandler { latestDismiss() }
    // Any tap outside the card dismisses; system bar, keyboard and 24dp padding keep the card
    // inside the free area.
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = anim.value }.background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { latestDismiss() }
            .systemBarsPadding().imePadding().padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card's empty clickable swallows taps so they never reach the scrim's dismiss.
        Column(
            Modifier.widthIn(max = maxWidth).fillMaxWidth().graphicsLayer { (0.94f + 0.06f * anim.value).let { scaleX = it; scaleY = it } }
                .background(tl.card, RoundedCornerShape(28.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
                .padding(top = 24.dp, bottom = 8.dp)
        ) {
            Text(title, color = tl.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 24.dp))
            // Weight with fill false lets the message area shrink and scroll when title, message
            // and buttons exceed the height, without stretching a short message.
            if (text != null || body != null) Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(top = 14.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                text?.let { Text(it, color = tl.secondary, fontSize = 15.sp) }
                // Body content is composed with LocalFieldBg provided as the card's fill color.
                body?.let { CompositionLocalProvider(LocalFieldBg provides tl.fill) { it() } }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), Arrangement.End, Alignment.Top) {
                // Left out when dismiss is null; it calls onDismissButton when given, otherwise
                // onDismiss.
                if (dismiss != null) TextButton(onDismissButton ?: onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text(dismiss, color = tl.secondary, fontSize = 16.sp) }
                // A disabled confirm shows its label in the secondary color instead of
                // confirmColor.
                TextButton(onConfirm, modifier = Modifier.heightIn(min = 48.dp), enabled = confirmEnabled) { Text(confirm, color = if (confirmEnabled) confirmColor else tl.secondary, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
            }
        }
    }
}
