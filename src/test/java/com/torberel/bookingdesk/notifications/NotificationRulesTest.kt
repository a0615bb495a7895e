/*
 * Plain JUnit tests, with no Android runtime, of the URL trust check and of NotificationHistory.
 * The trust cases pin down how scheme, host, port and user info are handled. The key cases show
 * that eventId and eventType are both required, that eventId is trimmed, that the two fields stay
 * distinct, and that other fields also change the key. The history cases show that a failed
 * display releases its key and that each event is shown at most once.
 */
package com.torberel.bookingdesk.notifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationRulesTest {
    @Test
    fun trustedOnlyOnHttpsTrustedHostsWithoutUserInfoOrOtherPort() {
        assertTrue(NotificationOrigin.isTrusted("https://www.frontdesk.example/a"))
        // Scheme and host match regardless of case, and an explicit 443 port is accepted.
        assertTrue(NotificationOrigin.isTrusted("HTTPS://Staging.Frontdesk.example:443"))
        assertFalse(NotificationOrigin.isTrusted("http://www.frontdesk.example"))
        assertFalse(NotificationOrigin.isTrusted("https://user@www.frontdesk.example"))
        assertFalse(NotificationOrigin.isTrusted("https://www.frontdesk.example:8443"))
        // A trusted host that is only a prefix of a longer host does not count; the whole host
        // must match.
        assertFalse(NotificationOrigin.isTrusted("https://www.frontdesk.example.evil.example"))
        // An unparseable URL, here a space in the host, is untrusted rather than throwing.
        assertFalse(NotificationOrigin.isTrusted("https://www.frontdesk example"))
        assertFalse(NotificationOrigin.isTrusted(null))
    }

    @Test
    fun eventKeyNeedsIdAndTypeAndKeepsFieldsApart() {
        val key = NotificationHistory.eventKey(mapOf("eventId" to "ab", "eventType" to "c"))!!
        // The key is 64 lowercase hex characters, whatever the field lengths.
        assertTrue(key.matches(Regex("[0-9a-f]{64}")))
        // "ab"+"c" and "a"+"bc" must give different keys, so the fields are not simply joined end
        // to end.
        assertNotEquals(key, NotificationHistory.eventKey(mapOf("eventId" to "a", "eventType" to "bc")))
        assertEquals(key, NotificationHistory.eventKey(mapOf("eventId" to " ab ", "eventType" to "c")))
        assertNotEquals(key, NotificationHistory.eventKey(mapOf("eventId" to "ab", "eventType" to "c", "destination" to "/x")))
        assertNull(NotificationHistory.eventKey(mapOf("eventId" to " ", "eventType" to "c")))
        assertNull(NotificationHistory.eventKey(mapOf("eventId" to "ab")))
    }

    @Test
    fun showOnceRefusesRepeatsAndReleasesFailedKeys() {
        val receipts = mutableSetOf<String>()
        // The history takes a has-seen check, a record function and a release function, here
        // contains, add and remove on a plain set.
        val history = NotificationHistory(receipts::contains, receipts::add, { receipts.remove(it) })
        val data = mapOf("eventId" to "1", "eventType" to "t")
        var shown = 0

        // The display throws; the exception propagates and no receipt is left behind, so the next
        // attempt may show the event.
        val failure = runCatching { history.showOnce(data) { throw IllegalStateException() } }
        assertTrue(failure.exceptionOrNull() is IllegalStateException)
        assertTrue(receipts.isEmpty())
        assertTrue(history.showOnce(data) { shown++ })
        assertFalse(history.showOnce(data) { shown++ })
        // Without eventType no key exists, so nothing is shown.
        assertFalse(history.showOnce(mapOf("eventId" to "1")) { shown++ })
        // A record function that returns false blocks the display even though the has-seen check
        // said the key was new.
        assertFalse(NotificationHistory({ false }, { false }, {}).showOnce(data) { shown++ })
        assertEquals(1, shown)
    }
}
