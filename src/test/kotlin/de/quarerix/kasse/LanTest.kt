/*
 * Exercises the LAN pieces directly. A LanHubServer on loopback is fed through LanClient pushes
 * and pulls. A LanJournal keeps its sequence count across a day roll while entries are still
 * pending replay.
 */
package de.quarerix.kasse

import java.net.InetAddress
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanTest {
    /**
     * The hub's auth config and the client both use today's ISO date, so the two sides agree on
     * the date as well as on the secret.
     */
    private val today = LocalDate.now().toString()

    @Test
    fun hubTakesSignedEntriesOnceAndRefusesAnotherSecret() {
        val journal = LanJournal(null)
        val reported = mutableListOf<LanEntry>()
        val hub = LanHubServer(journal, { LanAuthCfg("geheim", today, 1) }, { reported += it },
            port = 0, bind = InetAddress.getLoopbackAddress())
        hub.start()
        try {
            val cli = LanClient("127.0.0.1", hub.localPort, "geheim", today)
            val order = LanEntry(id = "o-1", device_id = 2, action = "order", table = "4")
            cli.push(2, listOf(order, LanEntry(id = "x-1", device_id = 2, action = "storno")))
            // Pushing the same id again is still acknowledged, yet the pull below shows it only
            // once. The storno pushed alongside never shows up in the journal or the report.
            assertEquals(listOf("o-1"), cli.push(2, listOf(order)).accepted)
            val pull = cli.pull(0)
            assertEquals(1, pull.seq)
            assertEquals(listOf("o-1"), pull.entries.map { it.id })
            assertEquals(listOf("o-1"), reported.map { it.id })

            val wrong = runCatching { LanClient("127.0.0.1", hub.localPort, "falsch", today).pull(0) }
            assertTrue(wrong.exceptionOrNull() is LanClient.Failure)
        } finally {
            hub.stop()
        }
    }

    @Test
    fun journalCountsOnAndStartsAgainOnlyWhenNothingIsPending() {
        val journal = LanJournal(null)
        journal.rollDay("2026-12-17")
        // The duplicate id a is stored once, so the sequence stops at 2 and since(1) yields only
        // b.
        journal.append(listOf(LanEntry(id = "a"), LanEntry(id = "b"), LanEntry(id = "a")))
        assertEquals(2, journal.seq)
        assertEquals(listOf("b"), journal.since(1).first.map { it.id })
        journal.markReplayed("a")
        assertEquals(listOf("b"), journal.pending().map { it.id })
        // "b" ist noch nicht nachgespielt: der neue Tag behält die Zählung, liefert Altes aber nicht mehr.
        journal.rollDay("2026-12-18")
        assertEquals(2, journal.seq)
        assertTrue(journal.since(0).first.isEmpty())
        journal.markReplayed("b")
        journal.rollDay("2026-12-19")
        // With nothing pending, the day roll resets the count to 0.
        assertEquals(0, journal.seq)
    }
}
