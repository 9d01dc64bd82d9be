/*
 * Draws one tappable, fixed-height card for a staff list entry. A centred column stacks the
 * avatar, the name and a one-line PIN status. The status and the avatar share the colour derived
 * from the entry's area.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Staff member card with avatar, name and PIN status.
@Composable
fun StaffTile(s: StaffListItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val tl = TL
    // Computed once so the avatar and the area status line use the same colour.
    val area = areaColor(s.area)
    // The 128 dp height keeps cards the same size in a grid, whatever the name length. Merging
    // descendants makes accessibility services read the card as one element.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(CardRadius),
        color = tl.card,
        modifier = modifier
            .height(128.dp)
            .semantics(mergeDescendants = true) {},
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(s.name, 36.dp, !s.has_pin, area)
            Spacer(Modifier.height(6.dp))
            // The name may wrap to two lines and is cut with an ellipsis past that.
            Text(
                s.name,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = tl.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
            )
            // The order of the branches matters: has_pin is checked first, so can_set_pin is
            // ignored once a PIN exists.
            when {
                // An empty area falls back to the label "PIN" in the secondary colour. An area
                // such as "Kitchen" is shown as "Kitchen" in its own area colour.
                s.has_pin -> Text(
                    s.area.ifEmpty { "PIN" },
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (s.area.isNotEmpty()) area else tl.secondary,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // If there is no PIN but one may be set, a bold highlighted prompt is shown.
                // Otherwise the else branch shows a warning in a fixed hex colour.
                s.can_set_pin -> Text(
                    LL("PIN festlegen", "Set up PIN"),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = tl.highlight,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 2.dp),
                )
                else -> Text(
                    L("PIN fehlt"),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFFA84A00),
                    maxLines = 1,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
