/*
 * Robolectric tests that drive MainActivity end to end. Start-up loads the app origin and shows
 * the notification explanation dialog. Accepting that dialog requests POST_NOTIFICATIONS, and
 * after a grant a second positive click opens the battery-optimisation exemption screen for this
 * package. A message delivered to TorberelMessagingService posts a notification whose content
 * intent, whether it starts the activity or is re-delivered to it, loads that message's resolved
 * destination. The helpers find the WebView as the content view's first child and work dialogs
 * through the latest shown AlertDialog.
 */
package com.torberel.bookingdesk

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import com.torberel.bookingdesk.notifications.NotificationOrigin
import com.torberel.bookingdesk.notifications.TorberelMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * MainActivity passes the WebView itself to setContentView, so it is child 0 of
     * android.R.id.content.
     */
    private fun MainActivity.webView() =
        findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    // A dialog button's handler runs from the main looper.
    private fun clickPositive() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startLoadsWebAppAndExplainsNotifications() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(NotificationOrigin.APP_ORIGIN, shadowOf(activity.webView()).lastLoadedUrl)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(context.getString(R.string.notification_permission_explanation),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun grantedPermissionLeadsToBatteryExemption() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickPositive()
        // Robolectric records the runtime permission request that the positive click triggered
        // instead of showing any system prompt.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        // With no system prompt, the grant is set on the shadow and the result callback is called
        // by hand; 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        // The grant brings up a second dialog, and its positive button leads to the exemption
        // request checked below.
        clickPositive()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        // The exemption request names this app through a package: URI built from its package name.
        assertEquals("package:${context.packageName}", started.dataString)
    }

    @Test
    fun tappedNotificationOpensItsDestination() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(TorberelMessagingService::class.java).create().get()
        // Builds a data-only message with no notification payload, so the service builds the
        // notification from the data fields.
        fun deliver(eventId: String, destination: String) = service.onMessageReceived(RemoteMessage(null,
            mapOf("eventId" to eventId, "eventType" to "booking_request", "body" to "New request", "destination" to destination), null))
        fun tapIntent(): Intent {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Takes the newest notification, clears the tray so the next lookup sees only the next
            // delivery, and reads the intent its PendingIntent would send.
            val posted = shadowOf(manager).allNotifications.last()
            manager.cancelAll()
            return shadowOf(posted.contentIntent).savedIntent
        }

        // /bookings/42 is a relative path, which the service resolves against the app origin
        // before putting it in the intent.
        deliver("1", "/bookings/42")
        val controller = Robolectric.buildActivity(MainActivity::class.java, tapIntent()).setup()
        assertEquals("https://www.frontdesk.example/bookings/42", shadowOf(controller.get().webView()).lastLoadedUrl)

        // Delivered again to the activity on top.
        deliver("2", "https://staging.frontdesk.example/requests")
        // newIntent goes to onNewIntent on the same activity, and the different eventId keeps the
        // second message from being dropped as a repeat of the first.
        controller.newIntent(tapIntent())
        assertEquals("https://staging.frontdesk.example/requests", shadowOf(controller.get().webView()).lastLoadedUrl)
    }
}
