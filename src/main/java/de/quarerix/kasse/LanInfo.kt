package de.quarerix.kasse

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * LAN-Info des Hubs. Alle Felder sind optional.
 */
data class LanInfo(
    val hub_device_id: Int? = null,
    val hub_name: String? = null,
    val hub_ip: String? = null,
    val port: Int? = null,
    val secret: String? = null,
    val date: String? = null,
    val me_is_hub: Boolean? = null,
) {
    val isHub: Boolean get() = me_is_hub == true

    /** Port des LAN-Servers; Fallback [DEFAULT_PORT], falls kein Port gesetzt ist. */
    val hubPort: Int get() = port ?: DEFAULT_PORT

    /** true, wenn ein nicht leeres Secret vorliegt und das Datum höchstens einen Tag von [today] abweicht. */
    fun valid(today: LocalDate = LocalDate.now()): Boolean {
        val s = secret ?: return false
        if (s.isEmpty()) return false
        val d = try {
            // A missing date returns false before parsing is attempted.
            LocalDate.parse(date ?: return false)
        } catch (e: Exception) {
            return false
        }
        // Positive when the date lies before today; for example a date of yesterday gives 1, still
        // valid.
        val diff = ChronoUnit.DAYS.between(d, today)
        // Tolerates one day either way, so a date from the day before or after still counts.
        return diff in -1..1
    }

    companion object {
        const val DEFAULT_PORT = 8723
    }
}
