/*
 * Robolectric tests that feed TorberelMessagingService data-only RemoteMessages directly. A
 * permitted message posts one notification on the arrivals channel with the payload's title and
 * body, and a repeat of the same event is not posted again. A missing permission, a missing body
 * and a blocked channel each stop the post. Destination resolution keeps trusted URLs and falls
 * back for the rest.
 */
package com.torberel.bookingdesk.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorberelMessagingServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val service = Robolectric.buildService(TorberelMessagingService::class.java).create().get()
    private val arrival = mapOf("eventId" to "7", "eventType" to "arrival_reminder",
        "title" to "Arrival", "body" to "Room 12 arrives at 14:00")

    private fun deliver(data: Map<String, String>) = service.onMessageReceived(RemoteMessage(null, data, null))

    private fun posted() = shadowOf(manager).allNotifications

    @Test
    fun messagePostsOneNotificationPerEvent() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver(arrival)

        val notification = posted().single()
        assertEquals(TorberelNotificationChannels.ARRIVALS, notification.channelId)
        assertEquals("Arrival", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Room 12 arrives at 14:00", notification.extras.getString(Notification.EXTRA_TEXT))

        // The tray is cleared so an empty list shows that the second delivery of eventId 7 was
        // dropped, not merged with the first.
        manager.cancelAll()
        deliver(arrival)
        assertTrue(posted().isEmpty())
    }

    @Test
    fun declinesWithoutPermissionBodyOrOpenChannel() {
        // POST_NOTIFICATIONS has not been granted yet, so this is the missing-permission case.
        deliver(arrival)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Permission is now granted, but the payload has no body.
        deliver(arrival - "body")
        // The arrivals channel is registered again with IMPORTANCE_NONE for the blocked-channel
        // case.
        manager.createNotificationChannel(
            NotificationChannel(TorberelNotificationChannels.ARRIVALS, "Blocked", NotificationManager.IMPORTANCE_NONE))
        deliver(arrival)
        assertTrue(posted().isEmpty())
        // Channels are created before any decline.
        assertEquals(2, manager.notificationChannels.size)
    }

    @Test
    fun destinationResolvesOnlyToTrustedUrls() {
        val login = "https://www.frontdesk.example/login"
        // A bare path is appended to the app origin.
        assertEquals("https://www.frontdesk.example/bookings/1", TorberelMessagingService.resolveDestinationUrl("/bookings/1"))
        // An absolute URL on another trusted host is kept unchanged.
        assertEquals("https://frontdesk.example/a", TorberelMessagingService.resolveDestinationUrl("https://frontdesk.example/a"))
        // Untrusted and blank destinations both fall back to the login page, not to the app
        // origin.
        assertEquals(login, TorberelMessagingService.resolveDestinationUrl("https://evil.example/a"))
        assertEquals(login, TorberelMessagingService.resolveDestinationUrl(" "))
    }
}
