/*
 * Supplies the gesture modifiers and overlay composables used by the till screen. animationsOff
 * reads the system animator scale, and both overlays use it to start fully visible instead of
 * fading in. horizontalSwipe and swipeUp read raw pointer events and report results only through
 * their callbacks. CartSwipeRow uses detectHorizontalDragGestures and moves an Animatable offset
 * that both the gesture and the spring-back write to. ExtrasSheet and ActionSheet close through a
 * tap on the dim area, the system back action or a cancel button, and all three call the same
 * onClose.
 */
package de.quarerix.kasse

import android.content.Context
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs

/** System-Animator aus: weniger Bewegung, Übergänge sofort. */
fun animationsOff(ctx: Context): Boolean = runCatching {
    // A missing setting falls back to 1f, and any exception caught by runCatching gives false, so
    // the function returns true only when the scale is exactly 0.
    Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
}.getOrDefault(false)

/** Waagerechtes Ziehen: meldet den Versatz erst jenseits von touchSlop, am Ende den Gesamtweg. */
fun Modifier.horizontalSwipe(key: Any?, onDrag: (Float) -> Unit, onEnd: (Float) -> Unit): Modifier =
    pointerInput(key) {
        // touchSlop is read once per pointerInput run, and a new key restarts the block, which
        // drops any gesture in progress.
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even when a child such as a
            // clickable has already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            var total = 0f
            var dragging = false
            while (true) {
                // Only the first finger is followed. If its id is missing from an event, the loop
                // ends just as it does on release.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                val dx = change.positionChange().x
                total += dx
                // total also counts the movement made before the slop was passed, and dragging
                // never resets within a gesture. With a slop of 8 px and moves of 5, 5 and 3 px,
                // onDrag gets 5 and then 3, while onEnd gets 13.
                if (!dragging && abs(total) > touchSlop) dragging = true
                if (dragging) {
                    // Consuming each change after the slop keeps parents and scrollers from
                    // handling the same drag.
                    change.consume()
                    onDrag(dx)
                }
            }
            // Taps and movements that stay within the slop never reach onEnd.
            if (dragging) onEnd(total)
        }
    }

/** Wischen nach oben: genug Weg oder genug Schwung löst onUp aus. */
fun Modifier.swipeUp(onUp: () -> Unit): Modifier =
    pointerInput(Unit) {
        // Thresholds are converted to pixels once. Screen y grows downward, so an upward swipe
        // makes dy negative and -dy is the distance moved up.
        val distance = 24.dp.toPx()
        val slop = 10.dp.toPx()
        val flingVelocity = 600.dp.toPx()
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val tracker = VelocityTracker()
            // Seeding the tracker with the down position gives the velocity estimate a starting
            // point.
            tracker.addPosition(down.uptimeMillis, down.position)
            var dy = 0f
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                // The position and dy are recorded before the release check, so the final movement
                // still counts toward distance and velocity.
                tracker.addPosition(change.uptimeMillis, change.position)
                dy += change.positionChange().y
                if (!change.pressed) break
                // Events are consumed only after 10 dp of upward travel, so taps and small jitters
                // still reach other handlers.
                if (-dy > slop) change.consume()
            }
            val vy = tracker.calculateVelocity().y
            // A 30 dp upward swipe triggers at any speed. A 15 dp swipe triggers only at 600 dp/s
            // or more upward. Downward swipes make -dy negative and never trigger.
            if (-dy >= distance || (-dy > slop && -vy >= flingVelocity)) onUp()
        }
    }

/** Blatt zur Auswahl der Extras und eines Küchenhinweises für ein Produkt. */
@Composable
fun ExtrasSheet(
    product: Product,
    onClose: () -> Unit,
    onAdd: (List<Extra>, String) -> Unit,
) {
    var tl = TL
    val selectedExtras = remember { mutableStateListOf<Int>() }
    var note by remember { mutableStateOf("") }
    // Erst Tippen öffnet das Freitextfeld.
    var noteEditing by remember { mutableStateOf(false) }
    // This requester is attached only while the text field is composed, so focus can be requested
    // only after editing starts.
    var noteFocus = remember { FocusRequester() }
    val context = LocalContext.current
    // Einblenden; bei abgeschalteten System-Animationen sofort sichtbar
    var sheetT = remember { Animatable(if (animationsOff(context)) 1f else 0f) }
    // Fades from 0 to 1 over 140 ms. When animations are off, the value already starts at 1 and
    // the call returns at once.
    LaunchedEffect(Unit) { sheetT.animateTo(1f, tween(140)) }
    // While the sheet is composed, the system back action calls onClose.
    BackHandler(onBack = onClose)
    // This box is the dim backdrop, and a tap on it calls onClose without a ripple. The card's
    // empty clickable swallows taps inside the card, so they never reach this handler. The card's
    // scale is 0.94 + 0.06 × t, going from 0.94 at t = 0 through 0.97 at t = 0.5 to 1.0 at t = 1.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = sheetT.value }
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose)
            .systemBarsPadding()
            .imePadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Schwebt mittig und wächst beim Einblenden leicht auf volle Größe.
        Column(
            Modifier.perfShown("extras")
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .graphicsLayer { val s = 0.94f + 0.06f * sheetT.value; scaleX = s; scaleY = s }
                .background(tl.card, RoundedCornerShape(28.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .padding(top = 24.dp),
        ) {
            Text(product.name, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                color = tl.ink, modifier = Modifier.padding(horizontal = 24.dp))

            // weight(1f, fill = false) lets this list shrink and scroll when space runs short,
            // while the title and buttons keep their place.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Jede Zeile ist als Ganzes tippbar; das Kästchen zeigt die Auswahl.
                SubLine(L("Extras"))
                // isOn is read from the snapshot list on every recomposition, so a tap that
                // changes selectedExtras redraws the checkbox.
                product.extras.forEach { extra ->
                    var isOn = extra.id in selectedExtras
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .clickable {
                                if (isOn) selectedExtras.remove(extra.id) else selectedExtras.add(extra.id)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(if (isOn) Icons.Default.CheckBox else Icons.Outlined.CheckBoxOutlineBlank, null,
                            tint = if (isOn) tl.highlight else tl.secondary)
                        Spacer(Modifier.width(10.dp))
                        Text(extra.name, fontSize = 17.sp, color = tl.ink, modifier = Modifier.weight(1f))
                        // The price is compared exactly with 0.0, and extras at that price show no
                        // price caption.
                        if (extra.price != 0.0) {
                            Caption("+ ${eur(extra.price)}")
                        }
                    }
                }

                // Hinweis: ruhige Taste mit Inhalt oder "optional", Tippen öffnet das Textfeld.
                SubLine(L("Hinweis für die Küche"), Modifier.padding(top = 10.dp, bottom = 6.dp))
                // The tap handler is disabled while editing, so taps inside the field reach the
                // text field and not this box.
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .background(tl.fill, RoundedCornerShape(CardRadius))
                        .clickable(enabled = !noteEditing) { noteEditing = true }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (!noteEditing) {
                        // An empty note shows the placeholder in the secondary colour.
                        Text(if (note.isEmpty()) L("optional") else note,
                            color = if (note.isEmpty()) tl.secondary else tl.ink, fontSize = 17.sp)
                    } else {
                        BasicTextField(note, { note = it },
                            Modifier.fillMaxWidth().focusRequester(noteFocus),
                            textStyle = TextStyle(color = tl.ink, fontSize = 17.sp),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            singleLine = true, cursorBrush = SolidColor(tl.highlight))
                        // The effect starts once the field enters composition, after
                        // focusRequester is attached, so the focus request finds its target.
                        LaunchedEffect(Unit) { noteFocus.requestFocus() }
                    }
                }
            }
            // These buttons sit outside the scrolling column and stay visible however many extras
            // there are.
            Row(
                Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TextButton(onClick = onClose, modifier = Modifier.heightIn(min = 52.dp)) {
                    Text(L("Abbrechen"), color = tl.secondary, fontSize = 17.sp)
                }
                TLButton(L("Hinzufügen"), Modifier.weight(1f), icon = { Icon(Icons.Default.Add, null) }) {
                    // Filtering product.extras by the selected ids hands onAdd the extras in
                    // product order, not tap order. The note is passed unchanged, even when empty,
                    // and this handler does not call onClose.
                    val addedExtras = product.extras.filter { it.id in selectedExtras }
                    onAdd(addedExtras, note)
                }
            }
        }
    }
}

/** Wischen zum Ändern der Menge: nach links eins weniger (bei 1 entfernen), nach rechts eins mehr. */
@Composable
fun CartSwipeRow(
    qty: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    content: @Composable () -> Unit,
) {
    var tl = TL
    // Callbacks aktuell lesen, damit die laufende Geste nie einen veralteten Callback aufruft.
    val onMinusNow by rememberUpdatedState(onMinus)
    val onPlusNow by rememberUpdatedState(onPlus)
    var haptic = LocalHapticFeedback.current
    var scope = rememberCoroutineScope()
    // The content's horizontal translation in pixels, which is 0 at rest. The drag handler snaps
    // it, and back() springs it to 0.
    var offset = remember { Animatable(0f) }
    // Set by onSizeChanged. Before the first layout it is 0, which makes the drag cap 0 and holds
    // the row still.
    var width = remember { mutableIntStateOf(0) }
    // At a density of 2, the 72 dp threshold is 144 px.
    val threshold = with(LocalDensity.current) { 72.dp.toPx() }
    Box(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { width.intValue = it.width }
            .clipToBounds(),
    ) {
        // The coloured background is composed only while the row is off centre. A negative offset
        // shows the minus or remove action at the right edge, and a positive offset shows +1 at
        // the left edge.
        val dragX = offset.value
        if (dragX != 0f) {
            val leftward = dragX < 0
            Row(
                Modifier
                    .matchParentSize()
                    .background(if (leftward) tl.danger else tl.highlight)
                    .padding(horizontal = 20.dp),
                horizontalArrangement = if (leftward) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val accent = if (leftward) Color.White else tl.onHighlight
                // At a quantity of 1 or less, the left side shows delete, because a minus step
                // would leave nothing.
                Icon(
                    if (!leftward) Icons.Default.Add
                    else if (qty <= 1) Icons.Default.Delete
                    else Icons.Default.Remove,
                    null, tint = accent,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (!leftward) "+1"
                    else if (qty <= 1) L("Entfernen")
                    else "\u22121",
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = accent,
                )
            }
        }
        Box(
            Modifier
                .graphicsLayer { translationX = offset.value }
                .pointerInput(Unit) {
                    // drag and overThreshold live for the whole pointerInput block. onDragStart
                    // reloads drag from offset.value, so grabbing a row during its spring-back
                    // continues from where it is.
                    var drag = 0f
                    // Beim Überschreiten der Schwelle gibt es einen Haptik-Tick.
                    var overThreshold = false
                    // Resets the gesture state and springs the row back to 0. A damping ratio of
                    // 0.7 allows a slight overshoot.
                    fun back() {
                        drag = 0f; overThreshold = false
                        scope.launch { offset.animateTo(0f, spring(dampingRatio = 0.7f, stiffness = 1500f)) }
                    }
                    // The end handler decides from drag and not from offset, because snapTo runs
                    // in launched coroutines that may lag. With a 144 px threshold, a drag of -150
                    // calls onMinus, -100 does nothing, and the row springs back in every case.
                    detectHorizontalDragGestures(
                        onDragStart = { drag = offset.value },
                        onDragEnd = {
                            if (drag <= -threshold) onMinusNow()
                            else if (drag >= threshold) onPlusNow()
                            back()
                        },
                        onDragCancel = { back() },
                    ) { change, px ->
                        change.consume()
                        // Ziehweg auf 60 % der Zeilenbreite begrenzt
                        val cap = width.intValue * 0.6f
                        // With a 400 px row, the cap is 240 px, so drag stays within -240 to 240.
                        // If the cap is below the threshold, neither action can fire.
                        drag = (drag + px).coerceIn(-cap, cap)
                        // target is copied to a val so the launched coroutine snaps to this
                        // event's value even if drag changes before it runs.
                        val target = drag
                        scope.launch { offset.snapTo(target) }
                        val over = abs(drag) >= threshold
                        // The haptic tick fires only when the drag crosses into the threshold.
                        // Staying beyond it or moving back inside gives no tick.
                        if (over != overThreshold) {
                            overThreshold = over
                            if (over) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    }
                },
        ) { content() }
    }
}

/** Balken mit einzeiligem Text und Rückgängig-Taste. */
@Composable
fun UndoBar(
    text: String,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var tl = TL
    // The caller's modifier comes first, and the outer 12 dp padding is applied before the
    // background, so it acts as a margin around the bar. Text uses the card colour on an ink
    // background.
    Row(
        modifier.padding(12.dp).fillMaxWidth().heightIn(min = 52.dp)
            .background(tl.ink, RoundedCornerShape(Radius))
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text only the width the button leaves free, so long text is cut
        // with an ellipsis and never pushes the button out.
        Text(
            text, fontSize = 15.sp, color = tl.card,
            modifier = Modifier.weight(1f),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // onUndo is called directly, and the bar does not hide itself.
        TextButton(onClick = onUndo) {
            Text(L("Rückgängig"), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = tl.card)
        }
    }
}

/** Unten angedockter Stapel: Aktionsgruppe über Abbrechen. */
@Composable
fun ActionSheet(title: String, sub: String?, actions: List<SheetAction>, onClose: () -> Unit) {
    var tl = TL
    val context = LocalContext.current
    // Einblenden und von unten hereinschieben; bei abgeschalteten Animationen sofort sichtbar
    val sheetT = remember { Animatable(if (animationsOff(context)) 1f else 0f) }
    // translationY is (1 − t) × 40 dp, so the sheet starts 40 dp low, is 20 dp low at t = 0.5 and
    // sits in place at t = 1.
    val slidePx = with(LocalDensity.current) { 40.dp.toPx() }
    // The fade and slide take 160 ms. When animations are off, the value starts at 1 and the call
    // returns at once.
    LaunchedEffect(Unit) { sheetT.animateTo(1f, tween(160)) }
    BackHandler(onBack = onClose)
    // A tap on the dim backdrop calls onClose. Bottom alignment and navigationBarsPadding dock the
    // sheet above the navigation bar.
    Box(
        Modifier.fillMaxSize()
            .graphicsLayer { alpha = sheetT.value }
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose)
            .navigationBarsPadding()
            .padding(12.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth()
                .graphicsLayer { translationY = (1f - sheetT.value) * slidePx },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Aktionsgruppe
            Column(
                Modifier.fillMaxWidth()
                    .background(tl.card, RoundedCornerShape(CardRadius))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            ) {
                // The empty clickable on the group's container keeps taps on the title or dividers
                // from reaching the backdrop and closing the sheet.
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = tl.ink)
                    // The subtitle row is skipped only for null, so an empty string still takes a
                    // line.
                    if (sub != null) {
                        Text(sub, fontSize = 13.sp, color = tl.secondary)
                    }
                }
                // Each action has a divider above it, so the first divider separates the title and
                // none follows the last action. Tapping a row calls action.run directly, and the
                // sheet does not call onClose itself.
                actions.forEach { action ->
                    HorizontalDivider(thickness = 0.5.dp, color = tl.line)
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .clickable(onClick = action.run)
                            .padding(horizontal = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Icon(action.icon, null, tint = tl.highlight)
                        Text(action.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = tl.highlight)
                    }
                }
            }
            // Abbrechen
            Box(
                Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .background(tl.card, RoundedCornerShape(CardRadius))
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                // This box's own clickable calls onClose and consumes the tap, so it never reaches
                // the backdrop.
                Text(L("Abbrechen"), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = tl.ink)
            }
        }
    }
}
