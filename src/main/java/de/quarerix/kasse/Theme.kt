/*
 * Builds the app's Compose theme and a set of styled building blocks on top of it. TLTheme turns
 * an appearance string into light or dark mode. It then publishes the matching TLColors palette
 * through LocalTL, and a Material color scheme built from that same palette, so widgets reading TL
 * and plain Material widgets agree on the mode. The shared components (buttons, chips, cards,
 * grouped rows, segmented control, text field, text roles) take their palette from TL and the
 * shared radii. Outside TLTheme they silently fall back to LightColors. Separate plain functions
 * turn "#RRGGBB" strings and free-text area names into colors without needing composition.
 */
package de.quarerix.kasse

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Design tokens. Light is the default; Dark uses black surfaces.

val LightColors = TLColors(
    Color(0xFF392443),
    Color(0xFF000000),
    Color(0xFFF2F2F7),
    Color(0xFFF2F2F7),
    Color(0xFFEEE5F4),
    Color.White,
    Color(0xFFB5541A),
    Color(0x4A3C3C43),
    Color(0x993C3C43),
    false,
    Color(0xFF392443),
    Color.White,
    Color(0x1F767680),
    Color(0x4D3C3C43),
    Color(0xFFFF3B30),
    Color(0xFFFF9500),
    Color(0xFF34C759),
    Color(0xF2F9F9F9),
)

/**
 * Arguments are positional, in the same order as LightColors. TLTheme passes several of these
 * fields by name into darkColorScheme, so a change here also changes Material widgets in dark
 * mode.
 */
val DarkColors = TLColors(
    Color(0xFF392443),
    Color.White,
    Color.Black,
    Color.Black,
    Color(0xFF2E2034),
    Color(0xFF1C1C1E),
    Color(0xFFB5541A),
    Color(0x99545458),
    Color(0x99EBEBF5),
    true,
    Color(0xFFCAAAD9),
    Color(0xFF1E1222),
    Color(0x3D767680),
    Color(0x4DEBEBF5),
    Color(0xFFFF453A),
    Color(0xFFFF9F0A),
    Color(0xFF30D158),
    Color(0xF0161616),
)

// Parses a "#RRGGBB" string; anything else gives null.
fun hexColor(hex: String?): Color? {
    // Only the exact seven-character form is accepted. Short forms like "#FFF" and strings with an
    // alpha byte fail the length test and give null.
    if (hex == null || hex.length != 7 || hex[0] != '#') return null
    // A non-hex digit makes toLongOrNull return null, so the whole call yields null rather than
    // throwing.
    val rgb = hex.substring(1).toLongOrNull(16) ?: return null
    // Each channel is shifted down and masked to 0..255. For "#FF8000" that gives 255, 128 and 0,
    // and this constructor adds full opacity.
    return Color(
        (rgb shr 16 and 0xFF).toInt(),
        (rgb shr 8 and 0xFF).toInt(),
        (rgb and 0xFF).toInt(),
    )
}

// Readable ink on a given fill — dark text on light fills, white text on
// dark ones.
fun onHexColor(hex: String?): Color {
    // With no usable hex, white ink is returned as the fallback rather than null, so callers can
    // always pass the result straight to a text color.
    if (hex == null || hex.length != 7) return Color(0xFFFFFFFF)
    val rgb = hex.substring(1).toLongOrNull(16) ?: return Color(0xFFFFFFFF)
    // The channels are unpacked the same way as in hexColor, but as doubles so the weighted sum
    // below keeps its fraction.
    val r = (rgb shr 16 and 0xFF).toDouble()
    val g = (rgb shr 8 and 0xFF).toDouble()
    val b = (rgb and 0xFF).toDouble()
    // Perceived luminance (ITU-R BT.601).
    val luminance = (r * 299 + g * 587 + b * 114) / 1000
    // The threshold splits the 0..255 luminance range. "#FFFF00" scores (255*299 + 255*587) / 1000
    // ≈ 225.9, above 165, so it gets the dark ink. "#808080" scores 128, so it gets white.
    return if (luminance > 165) Color(0xFF111111) else Color(0xFFFFFFFF)
}

/**
 * This is static because the palette only switches when TLTheme changes mode, and then the whole
 * subtree recomposes. The lambda's LightColors is what any composable outside TLTheme receives.
 */
val LocalTL = staticCompositionLocalOf { LightColors }
/**
 * This is shorthand for LocalTL.current. It is only readable inside composition, which is why
 * areaColor and hexColor return raw colors instead of reading it.
 */
val TL: TLColors
    @Composable get() = LocalTL.current

// Shared corner radii — 14 dp controls, 16 dp cards.
val Radius = 14.dp
/**
 * Cards and GroupRow corners use this value, and so does TLField's background and focus border.
 * Radius is used by TLButton.
 */
val CardRadius = 16.dp

/**
 * This lets a parent override TLField's background for everything below it. Null, the default,
 * means TLField uses the card color.
 */
val LocalFieldBg = compositionLocalOf<Color?> { null }

/**
 * Wrap the app root in this before using any component here. Nested calls are allowed, and the
 * innermost appearance wins for its subtree.
 */
@Composable
fun TLTheme(appearance: String, content: @Composable () -> Unit) {
    // Only the exact lowercase strings "dark" and "light" force a mode. Any other value, including
    // an empty string, follows the system setting, and the result updates when the system setting
    // changes.
    val dark = when (appearance) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Material's primary and background roles are filled from the app palette so that Material
    // widgets match the TL-based components.
    val scheme = if (dark) {
        darkColorScheme(
            primary = DarkColors.highlight, onPrimary = DarkColors.onHighlight,
            background = DarkColors.panel, onBackground = DarkColors.ink,
            surface = DarkColors.card, onSurface = DarkColors.ink,
            surfaceContainer = DarkColors.card, surfaceContainerHigh = DarkColors.card,
            surfaceContainerLow = DarkColors.panel,
        )
    } else {
        // The light scheme fills primary from accent and leaves onPrimary at Material's default.
        // The dark branch uses highlight and onHighlight for these roles.
        lightColorScheme(
            primary = LightColors.accent, background = LightColors.panel,
            onBackground = LightColors.ink, surface = LightColors.card,
            onSurface = LightColors.ink,
            surfaceContainer = LightColors.card, surfaceContainerHigh = LightColors.card,
            surfaceContainerLow = LightColors.panel,
        )
    }
    // The same `dark` flag chooses both the Material scheme and the TL palette, so the two can
    // never disagree.
    val colors = if (dark) DarkColors else LightColors
    // LocalTL is provided outside MaterialTheme, so content sees both the palette and the Material
    // scheme.
    CompositionLocalProvider(LocalTL provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

// ── Shared components ──

@Composable
fun TLButton(
    text: String,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Primary,
    small: Boolean = false,
    full: Boolean = true,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The palette is read once here and reused for both color tables and the disabled colors
    // below.
    val c = TL
    // Cash and Danger get a fixed white foreground through the else branch below. The other kinds
    // pair each background with a contrasting palette color.
    val bg = when (kind) {
        BtnKind.Primary -> c.highlight
        BtnKind.Dark -> c.ink
        BtnKind.Secondary -> c.soft
        BtnKind.Outline -> c.card
        BtnKind.Cash -> c.cash
        BtnKind.Danger -> c.danger
    }
    val fg = when (kind) {
        BtnKind.Primary -> c.onHighlight
        BtnKind.Dark -> c.panel
        BtnKind.Secondary -> c.highlight
        BtnKind.Outline -> c.ink
        else -> Color.White
    }
    // The haptic pulse fires before the caller's onClick runs, so it is felt even if onClick
    // navigates away.
    val haptic = LocalHapticFeedback.current
    // This source is remembered and handed to Button, so the pressed state observed here is the
    // real press of this button.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The scale animates to 0.98 while pressed and back to 1 on release.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.98f else 1f, label = "btn")
    // All elevation values are zero so the button stays flat in every state. The border only
    // appears for enabled Outline buttons, because disabled ones switch to the fill color instead.
    Button(
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onClick()
        },
        enabled = enabled,
        shape = RoundedCornerShape(Radius),
        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg,
            disabledContainerColor = c.fill, disabledContentColor = c.tertiary),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp,
            focusedElevation = 0.dp, hoveredElevation = 0.dp, disabledElevation = 0.dp),
        border = if (kind == BtnKind.Outline && enabled) BorderStroke(0.5.dp, c.line) else null,
        contentPadding = PaddingValues(horizontal = if (full) 12.dp else 18.dp),
        modifier = modifier.then(if (full) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (small) 44.dp else 52.dp)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale },
        interactionSource = interaction,
    ) {
        // The 8 dp spacer is added only when an icon exists, so icon-less buttons keep their text
        // centred.
        if (icon != null) { icon(); Spacer(Modifier.width(8.dp)) }
        // Text is limited to one line and ellipsized, so a long label never makes the button
        // taller than its minimum height.
        Text(text, fontSize = if (small) 15.sp else 17.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Pill filter chip.
@Composable
fun TLChip(
    text: String,
    on: Boolean,
    dark: Boolean = false,
    modifier: Modifier = Modifier,
    height: Dp = 44.dp,
    outlined: Boolean = false,
    tint: Color? = null,
    onTint: Color = Color.White,
    onClick: () -> Unit,
) {
    // When `on` and a tint is given, the tint fills the chip and onTint is the text color. When
    // off, the tint is shown at 24% alpha behind ink-colored text. Without a tint, the highlight
    // and fill palette colors are used.
    val c = TL
    val haptic = LocalHapticFeedback.current
    val bg = if (on) tint ?: c.highlight
        else tint?.copy(alpha = 0.24f) ?: c.fill
    val fg = when {
        on && tint != null -> onTint
        on -> c.onHighlight
        else -> c.ink
    }
    // The outline is drawn only while unselected, so a selected outlined chip looks the same as a
    // selected plain one. The `dark` parameter is not read anywhere in the body.
    Surface(
        shape = CircleShape,
        color = bg, contentColor = fg,
        border = if (outlined && !on) BorderStroke(1.5.dp, c.highlight) else null,
        onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onClick() },
        modifier = modifier.height(height),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 16.dp)) {
            Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

// Rounded card surface for grouped rows.
@Composable
fun TLCard(modifier: Modifier = Modifier, radius: Dp = CardRadius,
    content: @Composable ColumnScope.() -> Unit) {
    // Clipping happens before the background, so both the fill and any child drawing are cut to
    // the rounded shape.
    Column(modifier.clip(RoundedCornerShape(radius)).background(TL.card)) { content() }
}

/**
 * The start inset is adjustable so a divider can line up with text that sits after an icon. The
 * end inset is fixed at 16 dp.
 */
@Composable
fun RowDivider(inset: Dp = 16.dp) {
    HorizontalDivider(modifier = Modifier.padding(start = inset, end = 16.dp),
        thickness = 0.5.dp, color = TL.line)
}

// Zeile einer gruppierten Karte: die erste und die letzte Zeile tragen die runden Ecken,
// zwischen den Zeilen steht ein RowDivider. Antippen und langes Drücken sind optional.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GroupRow(index: Int, count: Int, height: Dp = 52.dp, onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // Rounding depends only on position. With count 1, index 0 is both first and last, so all four
    // corners are rounded and no divider is drawn.
    val top = if (index == 0) CardRadius else 0.dp
    val bottom = if (index == count - 1) CardRadius else 0.dp
    // The arguments are top-start, top-end, bottom-end and bottom-start, so `top` rounds both
    // upper corners and `bottom` rounds both lower ones.
    val shape = RoundedCornerShape(top, top, bottom, bottom)
    // Each row clips and paints its own slice of the card, so consecutive GroupRows with matching
    // count look like a single card.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(shape).background(TL.card)) {
        // The click handling is added only when a callback exists, so display-only rows get no
        // ripple. The tap lambda invokes onClick only when it is present.
        Box(Modifier.fillMaxWidth().heightIn(min = height)
            .then(if (onClick != null || onLongClick != null)
                Modifier.combinedClickable(onLongClick = onLongClick) { onClick?.invoke() } else Modifier)
            .padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) { content() }
        // The divider sits inside the clipped column, below the content box, and is skipped after
        // the last row.
        if (index < count - 1) RowDivider()
    }
}

// Section header/footer (grouped style).
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier, padded: Boolean = true) {
    // With padded false, only the caller's modifier is applied, for headers placed inside their
    // own padded layout.
    Text(text, fontSize = 13.sp, color = TL.secondary,
        modifier = if (padded) modifier.padding(start = 16.dp, top = 18.dp, bottom = 6.dp) else modifier)
}

@Composable
fun SectionFooter(text: String, modifier: Modifier = Modifier) {
    // The horizontal padding matches GroupRow's 16 dp inset, so footer text lines up with card
    // edges.
    Text(text, fontSize = 13.sp, color = TL.secondary,
        modifier = modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp))
}

// Segmented control; options are (key, label) pairs.
@Composable
fun TLSegmented(options: List<Pair<String, String>>, selected: String,
    modifier: Modifier = Modifier, height: Dp = 36.dp, onSelect: (String) -> Unit) {
    val c = TL
    // The outer 2 dp padding leaves a rim of the track color around the selected segment.
    Row(modifier.background(c.fill, RoundedCornerShape(10.dp)).padding(2.dp)) {
        for ((key, label) in options) {
            // Selection is matched by key, not by label. If no key equals `selected`, no segment
            // is highlighted. If keys repeat, every matching segment is highlighted.
            val on = key == selected
            // Equal weights make every segment the same width whatever its label length. Long
            // labels are ellipsized rather than widening their segment.
            Box(contentAlignment = Alignment.Center, modifier = Modifier.weight(1f)
                .heightIn(min = height)
                .clip(RoundedCornerShape(8.dp))
                .background(if (on) (if (c.isDark) Color(0xFF636366) else Color.White) else Color.Transparent)
                .clickable { onSelect(key) }) {
                Text(label, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                    color = c.ink, modifier = Modifier.padding(horizontal = 6.dp))
            }
        }
    }
}

// Settings-style 30 dp rounded icon, white glyph on a colored square.
@Composable
fun SettingsIcon(icon: ImageVector, color: Color) {
    // The glyph is drawn at 16 dp inside a 30 dp square, leaving a 7 dp margin on each side.
    Box(contentAlignment = Alignment.Center,
        modifier = Modifier.size(30.dp).background(color, RoundedCornerShape(8.dp))) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

// Avatar with initials of the first two words.
@Composable
fun Avatar(name: String, size: Dp = 44.dp, dim: Boolean = false, tint: Color? = null) {
    val c = TL
    // Splitting on spaces and dropping blank pieces means repeated spaces don't create empty
    // words. "anna maria schmidt" gives "AM". A blank name gives "?".
    val initials = name.split(" ").filter { it.isNotBlank() }
        .take(2).mapNotNull { it.firstOrNull() }.joinToString("").uppercase().ifEmpty { "?" }
    // A tint is shown at 16% alpha as the circle fill, and at full strength as the initials color.
    // `dim` overrides the tint with neutral palette colors.
    Box(contentAlignment = Alignment.Center,
        modifier = Modifier.size(size).background(
            if (dim) c.fill else (tint?.copy(alpha = 0.16f) ?: c.soft), CircleShape)) {
        // The initials scale with the avatar: at the default 44 dp the font is 44 * 0.38 = 16.72
        // sp.
        Text(initials, color = if (dim) c.secondary else (tint ?: c.highlight),
            fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.SemiBold)
    }
}

// Deterministic per-area color (Bar/Service/Küche/…).
fun areaColor(area: String): Color {
    // This fallback palette has six entries and is used only for area names that match none of the
    // keyword groups below.
    val palette = listOf(0xFF0E8A8A, 0xFFB4456F, 0xFF4A6FD6,
        0xFF8C6D1F, 0xFF5B8A2A, 0xFFB04E2A).map { Color(it) }
    // Trimming and lowercasing make " Küche " and "küche" resolve to the same color.
    val a = area.trim().lowercase()
    if (a.isEmpty()) return Color(0xFF8E8E93)
    // Checks run top to bottom with prefix matches, so the first matching group wins. "barista"
    // matches "bar", and "kochhilfe" matches the kitchen group before "aushilfe" is tested.
    val known = when {
        a.startsWith("bar") || a.startsWith("theke") -> 0xFFD9730D.toInt()
        a.startsWith("service") || a.startsWith("kellner") || a.startsWith("bedienung") ->
            0xFF007AFF.toInt()
        a.startsWith("küche") || a.startsWith("kueche") || a.startsWith("koch") ||
            a.startsWith("kitchen") -> 0xFFD63B3B.toInt()
        // Both the umlaut and the "ae" spelling are listed, because input is only lowercased, not
        // normalised.
        a.startsWith("geschäftsf") || a.startsWith("geschaeftsf") || a.startsWith("inhaber") ||
            a.startsWith("leitung") || a.startsWith("manager") || a.startsWith("chef") ->
            0xFF6E3FD6.toInt()
        // This group's hex literal is converted to an Int here and turned into a Color at the
        // single return below.
        a.startsWith("aushilfe") || a.startsWith("praktik") || a.startsWith("azubi") ->
            0xFF2C9F6B.toInt()
        else -> return palette[(a.hashCode() and 0x7fffffff) % palette.size]
    }
    // The unknown-name branch has already returned a palette color directly. Masking with
    // 0x7fffffff clears the sign bit, so the index stays in 0..5 even for negative string hashes.
    return Color(known)
}

// Single-line ellipsized subtitle.
@Composable
fun SubLine(text: String, modifier: Modifier = Modifier) {
    // Limited to one line with an ellipsis, so it keeps list rows at a fixed height.
    Text(text, fontSize = 15.sp, color = TL.secondary, maxLines = 1,
        overflow = TextOverflow.Ellipsis, modifier = modifier)
}

// Full-height sheet with a 52 dp title bar and a done button on the trailing
// side; `doneLabel` defaults to "Fertig".
@Composable
fun FullSheet(title: String, onDismiss: () -> Unit,
    doneLabel: String = L("Fertig"),
    content: @Composable ColumnScope.() -> Unit) {
    val c = TL
    // `full = true` is passed through to OverlaySheet, and the title bar plus content are placed
    // inside it.
    OverlaySheet(onDismiss = onDismiss, full = true) {
        Column(Modifier.fillMaxWidth().fillMaxHeight()) {
            // The title and the done button share one Box, so the title is centred on the whole
            // width rather than on the space left of the button.
            Box(Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                // The 80 dp side padding keeps a long centred title from running under the
                // trailing done button.
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = c.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 80.dp))
                // The done button calls the same onDismiss as OverlaySheet, so closing works the
                // same either way.
                TextButton(onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)
                        .heightIn(min = 44.dp)) {
                    Text(doneLabel, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = c.highlight)
                }
            }
            // Content follows the title bar in the same full-height column. A scrolling body needs
            // its own scroll modifier.
            content()
        }
    }
}

// Text field on a rounded card surface. With `password`, input is masked and
// a visibility toggle is shown.
@Composable
fun TLField(value: String, onChange: (String) -> Unit, placeholder: String,
    modifier: Modifier = Modifier, keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false, singleLine: Boolean = true) {
    val c = TL
    // Reveal state is saveable, so a shown password stays shown across configuration changes. It
    // is kept per field and starts hidden.
    var visible by rememberSaveable { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // Focus is observed from the same source passed to BasicTextField, so it drives the
    // highlighted border below.
    val focused by interaction.collectIsFocusedAsState()
    val style = MaterialTheme.typography.bodyLarge.copy(color = c.ink)
    // While the password is revealed, the keyboard type switches to plain Text whatever `keyboard`
    // says. Autocorrect and capitalization are always off.
    BasicTextField(value = value, onValueChange = onChange,
        singleLine = singleLine,
        visualTransformation = if (password && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password && visible) KeyboardType.Text else keyboard,
            capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
        textStyle = style,
        cursorBrush = SolidColor(c.highlight),
        interactionSource = interaction,
        modifier = modifier.fillMaxWidth()) { inner ->
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .background(LocalFieldBg.current ?: c.card, RoundedCornerShape(CardRadius))
                .border(if (focused) 2.dp else 0.dp,
                    if (focused) c.highlight else Color.Transparent, RoundedCornerShape(CardRadius))
                .padding(start = 16.dp, end = if (password) 4.dp else 16.dp)) {
            // The weight lets the text take all space left of the optional visibility toggle. The
            // reduced 4 dp end padding in password mode leaves room for that IconButton.
            Box(Modifier.weight(1f).padding(vertical = 16.dp)) {
                // The placeholder is drawn underneath the editable text, and only while the value
                // is empty, so it disappears on the first character.
                if (value.isEmpty()) {
                    Text(placeholder, color = c.secondary,
                        style = style.copy(color = c.secondary))
                }
                inner()
            }
            if (password) {
                // Toggling only flips `visible`, and the masking and keyboard type above recompose
                // from it.
                IconButton(onClick = { visible = !visible }) {
                    Icon(if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (visible) L("Passwort verbergen") else L("Passwort anzeigen"),
                        tint = c.secondary)
                }
            }
        }
    }
}

// Text roles: Title = 22/bold ink, Headline = 17/semibold ink,
// SubLine = 15/secondary, Caption = 12/secondary.
@Composable
fun Caption(text: String, modifier: Modifier = Modifier, center: Boolean = false) {
    // Passing null as textAlign keeps the Text default, so center is the only alignment this
    // helper sets explicitly.
    Text(text, fontSize = 12.sp, color = TL.secondary,
        textAlign = if (center) TextAlign.Center else null,
        modifier = modifier)
}

@Composable
fun Headline(text: String, modifier: Modifier = Modifier) {
    // Headline text is single-weight SemiBold in ink, with no line limit. Truncation is up to the
    // caller's modifier and layout.
    Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = TL.ink, modifier = modifier)
}

@Composable
fun Title(text: String, modifier: Modifier = Modifier) {
    // Title is the largest text role here. Like the other roles, it reads its color from TL, so it
    // needs TLTheme above it to get the dark palette.
    Text(text, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TL.ink, modifier = modifier)
}
