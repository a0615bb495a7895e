/*
 * Checks that boot, locked boot and package-replaced broadcasts, each addressed to this package,
 * recreate the deleted arrivals channel and turn Firebase auto-init back on. Each pass first
 * deletes the channel and disables auto-init so the receiver's work is visible. It then idles the
 * main looper so the broadcast is delivered before the assertions run.
 */
package com.torberel.bookingdesk.notifications

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {
    @Test
    fun bootAndUpdateRecreateChannelsAndAutoInit() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(NotificationManager::class.java)
        // Delivered through the manifest's intent filter, as the system does.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            manager.deleteNotificationChannel(TorberelNotificationChannels.ARRIVALS)
            FirebaseMessaging.getInstance().setAutoInitEnabled(false)
            context.sendBroadcast(Intent(action).setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()

            // Two channels means the arrivals channel is back beside the other channel, which was
            // never deleted; the action is the message on failure.
            assertEquals(action, 2, manager.notificationChannels.size)
            assertTrue(action, FirebaseMessaging.getInstance().isAutoInitEnabled)
        }
    }
}
