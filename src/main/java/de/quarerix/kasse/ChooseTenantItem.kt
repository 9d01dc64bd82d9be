/*
 * Renders one row of a lazy tenant list in the Choose login phase: a store icon, the tenant's name
 * and a chevron, then a thin divider unless the row is last. Tapping the row launches a login in
 * the given scope. The login reuses the email, password and device held by the phase and adds the
 * chosen tenant's id.
 */
package de.quarerix.kasse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ChooseTenantItem(
    items: List<TenantChoice>,
    scope: CoroutineScope,
    store: AppStore,
    p: AppStore.Phase.Choose,
    colors: TLColors,
    index: Int,
) {
    // The caller must pass an index within items, and the lastIndex check below uses the same
    // list.
    val choice = items[index]
    // The lambda is rebuilt whenever any key changes, so a tap uses the current phase and tenant;
    // launch returns at once and the login runs in scope.
    val onClick: () -> Unit = remember(scope, store, p, choice) {
        { scope.launch { store.login(p.email, p.pw, p.device, choice.tenant_id) } }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsIcon(Icons.Default.Store, colors.accent)
        // Weight 1 gives the name all the width the icons leave, which pushes the chevron to the
        // row's right edge.
        Text(
            choice.name,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.ink,
            modifier = Modifier.weight(1f),
        )
        Icon(
            Icons.Default.ChevronRight,
            contentDescription = null,
            tint = colors.tertiary,
        )
    }
    // No divider follows the final tenant.
    if (index != items.lastIndex) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 60.dp),
            thickness = 0.5.dp,
            color = colors.line,
        )
    }
}
