package com.torberel.bookingdesk.notifications

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torberel.bookingdesk.MainActivity
import com.torberel.bookingdesk.R

class TorberelMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Intentionally empty.
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Channels must exist before a notification is posted; they are
        // (re)created on every delivery, before any decision to drop or post.
        TorberelNotificationChannels.create(this)

        // Permission is re-checked at delivery time rather than trusting the
        // state observed at first launch: the user can revoke it later in
        // system settings without touching the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val data = message.data
        // A message with neither a data map nor a notification payload has nothing to show.
        if (data.isEmpty() && message.notification == null) {
            return
        }

        // Identity of the message: the event key derived from the data, then
        // the FCM-assigned messageId, then a timestamp. A message without an
        // event key is not deduplicated, but it is still shown.
        val eventKey = NotificationHistory.eventKey(data)
            ?: message.messageId?.takeIf { it.isNotBlank() }
            ?: "msg_${System.currentTimeMillis()}"

        // The runtime permission and the app-level notification switch are
        // separate; notify() while the app is disabled would show nothing.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return
        }

        // Title falls back from data to the notification payload to the app name. Blank values
        // count as missing.
        val title = data["title"]?.trim()?.takeIf { it.isNotBlank() }
            ?: message.notification?.title?.trim()?.takeIf { it.isNotBlank() }
            ?: getString(R.string.app_name)
        // Body has no default: without one the message is dropped and nothing is posted.
        val body = data["body"]?.trim()?.takeIf { it.isNotBlank() }
            ?: message.notification?.body?.trim()?.takeIf { it.isNotBlank() }
            ?: return

        val eventType = data["eventType"]?.trim().orEmpty()
        val rawDestination = data["destination"]?.trim()

        // Only "arrival_reminder" goes to ARRIVALS. Every other type, including an empty or
        // missing one, uses REQUESTS.
        val channelId = when (eventType) {
            "arrival_reminder" -> TorberelNotificationChannels.ARRIVALS
            else -> TorberelNotificationChannels.REQUESTS
        }

        // Per-channel block: the app's notifications can be enabled overall
        // while this specific channel is disabled in settings.
        val manager = getSystemService(NotificationManager::class.java)
        val channel = manager.getNotificationChannel(channelId)
        // A channel the system does not know (null) is not treated as blocked, so posting
        // continues.
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return
        }

        // A notification may only open a URL on a trusted host; anything else
        // falls back to the login page.
        val url = resolveDestinationUrl(rawDestination)

        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("destination_url", url)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top receives the intent
            // instead of a new instance being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code follows the event key, so each event gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT does not overwrite another event's destination. Two keys with the
        // same hashCode would share one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            eventKey.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Same event key gives the same id, so a repeat replaces rather than
        // adds a notification.
        val notificationId = eventKey.hashCode()

        // commit() writes synchronously, so persist reports the real outcome before showOnce
        // decides to display.
        val prefs = getSharedPreferences("notification_receipts_v1", MODE_PRIVATE)
        val history = NotificationHistory(
            contains = { prefs.contains(it) },
            persist = { key -> prefs.edit().putBoolean(key, true).commit() },
            remove = { key -> prefs.edit().remove(key).commit() }
        )

        try {
            // When this is non-null it equals eventKey, so the receipt key and the notification
            // tag match.
            if (NotificationHistory.eventKey(data) != null) {
                // The receipt is claimed only here, after every intended
                // decline above, so a blocked channel, a revoked permission or
                // disabled notifications do not suppress the event for good.
                history.showOnce(data) {
                    NotificationManagerCompat.from(this)
                        .notify(eventKey, notificationId, notification)
                }
            } else {
                NotificationManagerCompat.from(this)
                    .notify(eventKey, notificationId, notification)
            }
        } catch (_: SecurityException) {
            // Posting was denied by the system; the notification is dropped
            // without crashing the process.
        }
    }

    companion object {
        private const val LOGIN_URL = "https://www.frontdesk.example/login"

        /**
         * Resolves the destination of a notification. Paths starting with `/`
         * are resolved against [NotificationOrigin.APP_ORIGIN]; the result is
         * used only if [NotificationOrigin.isTrusted] accepts it, otherwise (and
         * for a missing or blank destination) the login URL is returned.
         */
        fun resolveDestinationUrl(destination: String?): String {
            if (destination.isNullOrBlank()) return LOGIN_URL
            val candidate = if (destination.startsWith("/")) {
                "${NotificationOrigin.APP_ORIGIN}$destination"
            } else {
                destination
            }
            // The check runs on the built URL, so relative paths also pass the host rules.
            return if (NotificationOrigin.isTrusted(candidate)) candidate else LOGIN_URL
        }
    }
}
