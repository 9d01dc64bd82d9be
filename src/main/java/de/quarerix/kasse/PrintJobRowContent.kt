/*
 * Draws one print job row: a status icon, a bold title line, a caption of optional details and,
 * only for failed jobs, a retry button. The status string picks both icon and tint. "done" and
 * "error" are matched exactly, and every other value falls back to the clock icon in warn color.
 * The retry button launches its work through the scope and store handed to the row.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

class PrintJobRowContent(
    private val job: PrintJob,
    private val colors: TLColors,
    private val scope: CoroutineScope,
    private val store: AppStore
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val icon = when (job.status) {
                "done" -> Icons.Default.CheckCircle
                "error" -> Icons.Default.Error
                else -> Icons.Default.Schedule
            }
            // The tint follows the same three cases as the icon, so the two always agree.
            val tint = when (job.status) {
                "done" -> colors.ok
                "error" -> colors.danger
                else -> colors.warn
            }
            Icon(imageVector = icon, contentDescription = null, tint = tint)
            Column(modifier = Modifier.weight(1f)) {
                val id = job.id
                val title = job.title
                // A null title falls back to job.kind, so a job with id 7 and no title reads "#7 ·
                // " followed by its kind.
                Text("#$id · ${title ?: job.kind}", color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // listOfNotNull drops absent parts before joining, so missing fields leave no
                // empty " · " separators.
                val strs = listOfNotNull(hm(job.created_at), job.printer, job.agent, job.error)
                Caption(strs.joinToString(" · "))
            }
            // The click handler is a RetryJobAction bound to this row's scope, store and job.
            if (job.status == "error") TLButton(L("Erneut"), kind = BtnKind.Secondary, small = true, full = false, onClick = RetryJobAction(scope, store, job))
        }
    }
}
