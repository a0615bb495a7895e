/*
 * Reacts to boot, locked-boot and app-update broadcasts by recreating the notification channels
 * and switching Firebase Messaging auto-init on; any other action is ignored.
 */
package com.torberel.bookingdesk.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessaging

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Each step has its own catch, so a channel failure still lets auto-init be
                // enabled and no exception leaves onReceive.
                try {
                    TorberelNotificationChannels.create(context.applicationContext)
                } catch (_: Exception) {
                }
                try {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true)
                } catch (_: Exception) {
                }
            }
        }
    }
}
