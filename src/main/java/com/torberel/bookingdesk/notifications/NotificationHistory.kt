package com.torberel.bookingdesk.notifications

import java.security.MessageDigest

/**
 * Deduplication of notification events.
 *
 * [showOnce] shows an event only if its key has not been seen before: the key
 * is persisted before the display closure runs, and if that closure throws,
 * the key is removed again and the exception is rethrown so a later delivery
 * can retry.
 */
class NotificationHistory(
    private val contains: (String) -> Boolean,
    private val persist: (String) -> Boolean,
    private val remove: (String) -> Unit
) {
    fun showOnce(data: Map<String, String>, show: () -> Unit): Boolean {
        // Without an event key nothing is shown and false is returned.
        val key = eventKey(data) ?: return false
        // The lock lives in the companion because each delivery builds a new instance. It
        // serializes check and persist within one process only.
        return synchronized(lock) {
            // A receipt that fails to write is treated like a duplicate: the event is not shown
            // and false is returned.
            if (contains(key) || !persist(key)) {
                return false
            }
            try {
                show()
            } catch (error: Exception) {
                // A failed display attempt must not keep the receipt, or the
                // event could never be shown on a later delivery.
                remove(key)
                throw error
            }
            true
        }
    }

    companion object {
        private val lock = Any()

        /**
         * SHA-256 hex digest of the length-prefixed `eventId`, `eventType`,
         * `resortId` and `destination` fields; the length prefixes keep
         * different field splits from producing the same input. `null` when
         * `eventId` or `eventType` is missing or empty after trimming.
         */
        fun eventKey(data: Map<String, String>): String? {
            val eventId = data["eventId"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val eventType = data["eventType"]?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null
            // resortId and destination are not trimmed, so whitespace differences give different
            // keys.
            val fields = listOf(
                eventId,
                eventType,
                data["resortId"].orEmpty(),
                // Including the destination keeps two with the same
                // eventId+eventType and different targets from colliding.
                data["destination"].orEmpty()
            )
            // E.g. "ab","c","","" gives "2:ab1:c0:0:", while "a","bc","","" gives "1:a2:bc0:0:".
            val canonical = fields.joinToString(separator = "") { field ->
                "${field.length}:$field"
            }
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical.toByteArray(Charsets.UTF_8))
            // Masking with 0xff stops negative bytes from formatting as "ffffff80". 32 bytes give
            // 64 lowercase hex characters.
            return digest.joinToString(separator = "") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
        }
    }
}
