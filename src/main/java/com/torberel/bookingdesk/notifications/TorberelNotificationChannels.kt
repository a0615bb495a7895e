/*
 * Defines and registers the two high-importance channels, arrivals and booking requests, both with
 * private lock-screen visibility, vibration and lights, in a single batch call.
 */
package com.torberel.bookingdesk.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import com.torberel.bookingdesk.R

/**
 * Notification channel definitions. The channels are created again on every
 * delivery by [TorberelMessagingService.onMessageReceived] and on
 * BOOT_COMPLETED, LOCKED_BOOT_COMPLETED and MY_PACKAGE_REPLACED by
 * [BootCompletedReceiver].
 */
object TorberelNotificationChannels {
    /**
     * These IDs tie posts to channels: the messaging service sends "arrival_reminder" events to
     * ARRIVALS and every other event type to REQUESTS, so renaming an ID creates a new channel.
     */
    const val ARRIVALS = "torberel_arrivals"
    const val REQUESTS = "torberel_booking_requests"

    fun create(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channels = listOf(
            NotificationChannel(
                ARRIVALS,
                context.getString(R.string.notification_arrivals),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.notification_arrivals_description)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                enableVibration(true)
                enableLights(true)
            },
            NotificationChannel(
                REQUESTS,
                context.getString(R.string.notification_requests),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.notification_requests_description)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                enableVibration(true)
                enableLights(true)
            }
        )
        // Repeated calls do not duplicate channels; for an existing ID the system updates only
        // name and description, keeping importance and other user-changed settings.
        manager.createNotificationChannels(channels)
    }
}
