/*
 * Plain JUnit, without Robolectric, checks the pure rule helpers: DomainText's normalization and
 * suffix matching, TimeText's minute arithmetic with wrap-around, and Policy.isBedtime over
 * same-day and overnight windows.
 */
package uz.himoya.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uz.himoya.app.policy.DomainText
import uz.himoya.app.policy.Policy
import uz.himoya.app.policy.TimeText

/** The settings' rules: domain input, list matching, times and the bedtime window. */
class RulesTest {
    @Test
    fun domainsAreNormalizedAndMatchedBySuffix() {
        // The scheme, user, www prefix, port, path, query and fragment are removed, and the rest
        // is lowercased.
        assertEquals("example.com", DomainText.normalize(" https://user@WWW.Example.com:443/a?b#c "))
        assertEquals("cdn.example.com", DomainText.normalize("*.cdn.example.com."))
        // An IP literal, an empty label, a leading hyphen, an underscore, a single label and an
        // empty string all normalize to null.
        listOf("1.2.3.4", "a..com", "-a.com", "a_b.com", "localhost", "").forEach { assertNull(it, DomainText.normalize(it)) }
        val list = setOf("example.com")
        assertTrue(DomainText.inList("a.b.example.com", list))
        assertTrue(DomainText.inList("example.com", list))
        // A match needs a whole-label suffix: badexample.com does not count, and neither does a
        // listed name that is only a prefix.
        assertFalse(DomainText.inList("badexample.com", list))
        assertFalse(DomainText.inList("example.com.evil.net", list))
    }

    @Test
    fun timesWrapAndBedtimeSpansMidnight() {
        // 23:30 plus 30 minutes wraps to 00:00, and 00:00 minus 30 minutes wraps back to 23:30.
        assertEquals("00:00", TimeText.format(TimeText.shift(23 * 60 + 30, 30)))
        assertEquals("23:30", TimeText.format(TimeText.shift(0, -30)))
        val night = Policy(bedtimeEnabled = true, bedtimeStart = 22 * 60, bedtimeEnd = 7 * 60)
        // The start is inclusive and the end exclusive: 22:00–07:00 contains 419 (06:59) but not
        // 420.
        assertTrue(night.isBedtime(23 * 60) && night.isBedtime(0) && night.isBedtime(419))
        assertFalse(night.isBedtime(420) || night.isBedtime(21 * 60 + 59))
        val day = night.copy(bedtimeStart = 13 * 60, bedtimeEnd = 15 * 60)
        assertTrue(day.isBedtime(13 * 60) && !day.isBedtime(15 * 60) && !day.isBedtime(0))
        // When start equals end the window is empty.
        assertFalse(night.copy(bedtimeEnd = 22 * 60).isBedtime(22 * 60))
        assertFalse(night.copy(bedtimeEnabled = false).isBedtime(23 * 60))
    }
}
