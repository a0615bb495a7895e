/*
 * Holds the app origins and host allow-list and checks URLs against them; the messaging service
 * relies on isTrusted to vet notification destinations.
 */
package com.torberel.bookingdesk.notifications

import java.net.URI

/**
 * Hosts a notification is allowed to open: https only, no user info, and the
 * default or 443 port.
 */
object NotificationOrigin {
    const val APP_ORIGIN = "https://www.frontdesk.example"
    const val STAGING_WORKER_ORIGIN = "https://staging.frontdesk.example"
    val TRUSTED_HOSTS = setOf(
        "www.frontdesk.example",
        "frontdesk.example",
        "staging.frontdesk.example",
        "legacy-staging.frontdesk.example"
    )

    fun isTrusted(url: String?): Boolean {
        if (url == null) return false
        return try {
            val uri = URI(url)
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host != null &&
                uri.host.lowercase() in TRUSTED_HOSTS &&
                uri.rawUserInfo == null &&
                uri.port in listOf(-1, 443)
        } catch (_: Exception) {
            // A malformed URL makes the URI constructor throw, which counts as untrusted.
            false
        }
    }
}
