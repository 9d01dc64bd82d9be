/*
 * Checks German euro formatting, lenient amount parsing, and session titles that follow the
 * language chosen through I18n, including a language read back from the preferences.
 */
package de.quarerix.kasse

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Switching back to German after each test keeps the language from carrying over into later
     * tests.
     */
    @After
    fun german() = I18n.set(ctx, "de")

    @Test
    fun amountsAreGermanEuros() {
        // The non-breaking space between amount and euro sign is replaced before comparing.
        assertEquals("12,50 €", eur(12.5).replace('\u00A0', ' '))
        assertEquals("1.234,00 €", eur(1234.0).replace('\u00A0', ' '))
        assertEquals(12.5, parseAmount(" 12,50 "), 0.0)
        assertEquals(12.5, parseAmount("12.5"), 0.0)
        assertEquals(0.0, parseAmount("zwölf"), 0.0)
    }

    @Test
    fun sessionTitlesFollowTheChosenLanguage() {
        assertEquals("Abholnummer 17", shortTitle("Nr. 17"))
        assertEquals("Tisch 4", sessionLabel("4"))
        assertEquals("12", shortTitle("12"))
        assertEquals("To Go 3", sessionLabel("To Go 3"))
        // Die gespeicherte Wahl gilt nach einem Neustart.
        ctx.getSharedPreferences("tl_prefs", 0).edit().putString("lang", "en").commit()
        // init reads the lang key written just before, as on an app restart.
        I18n.init(ctx)
        assertEquals("Table 4", sessionLabel("4"))
        assertEquals("Pickup no. 17", shortTitle("Nr. 17"))
        assertEquals("Tisch 4", sessionLabelDe("4"))
    }
}
