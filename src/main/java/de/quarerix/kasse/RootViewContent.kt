/*
 * Renders the root screen: a full-size panel shows one view chosen by the store's phase, and the
 * update banner, blocking update view, overlays and toast are stacked above it. Children of the
 * Box are drawn in order, so each later layer covers the earlier ones. Every condition is read
 * from store state, so the layers change when the composition reruns after that state changes.
 */
package de.quarerix.kasse

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RootViewContent(
    colors: TLColors,
    store: AppStore,
    host: OverlayHost,
) {
    Box(
        Modifier.fillMaxSize().background(colors.panel),
        contentAlignment = Alignment.TopStart
    ) {
        // Binding the phase lets the Choose branch pass its own phase data to ChooseTenantView.
        when (val phase = store.phase) {
            is AppStore.Phase.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.highlight)
            }
            is AppStore.Phase.Login -> LoginView(store)
            is AppStore.Phase.Choose -> ChooseTenantView(store, phase)
            is AppStore.Phase.Staff -> StaffLoginView(store)
            is AppStore.Phase.Pos -> PosView(store)
        }

        // Update banner: only in the POS phase, not while blocked, and not for a dismissed version.
        val appUpdate = store.appUpdate
        if (appUpdate != null && !store.updateBlocked && store.phase is AppStore.Phase.Pos &&
            store.dismissedUpdate != appUpdate.latest
        ) {
            Box(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 58.dp)) {
                // remember(store) keeps the same dismiss lambda across recompositions until the
                // store instance changes.
                UpdateBanner(store, appUpdate, remember(store) { { store.dismissUpdate() } })
            }
        }

        // A blocking update covers everything below it.
        if (store.updateBlocked && appUpdate != null) {
            // Drawn after the phase view, so it covers it; the banner is already suppressed while
            // blocked.
            UpdateBlockView(appUpdate)
        }

        // Overlays come after the block view, so they render above it.
        OverlaySlot(host)

        // The 104dp top offset places the toast below the banner's 58dp slot.
        AnimatedVisibility(
            visible = store.toast != null,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 104.dp)
        ) {
            Text(
                store.toast ?: "",
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .background(
                        if (store.toastBad) colors.danger.copy(alpha = 0.92f) else Color(0xD1000000),
                        CircleShape
                    )
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
