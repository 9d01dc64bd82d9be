/*
 * Checks that enrollment codes are pulled out of pasted text in upper case and shown split in
 * halves.
 */
package de.quarerix.kasse

import org.junit.Assert.assertEquals
import org.junit.Test

class EnrollCodeTest {
    @Test
    fun enrolmentCodeIsTakenFromAnyPastedText() {
        assertEquals("ABCDEFGH", enrollNormalize(" abcd-efgh "))
        assertEquals("ABCDEFGH", enrollNormalize("Slot: ABCD-EFGH"))
        assertEquals("ABCDEFGH", enrollNormalize("https://kasse.example/enroll/?x=1&Code=abcd-efgh#top"))
        // Characters past the first eight are dropped.
        assertEquals("ABCDEFGH", enrollNormalize("abcd-efgh-ij"))
    }

    @Test
    fun enrolmentCodeIsShownInTwoHalves() {
        assertEquals("ABCD-EFGH", enrollFormat("abcdefgh"))
        // A code shorter than eight characters stays unsplit.
        assertEquals("AB12", enrollFormat("ab12"))
    }
}
