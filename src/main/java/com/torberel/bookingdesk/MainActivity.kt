/*
 * Hosts the web app in a full-screen WebView and connects notification support to it. On creation
 * it enables JavaScript, installs the permission bridge, creates the notification channels and may
 * show the first-run permission explanation. It then loads a tapped notification's destination, or
 * the app origin when there is none. A later tap while the activity is on top reloads the same
 * view, and the permission controller is closed when the activity is destroyed.
 */
package com.torberel.bookingdesk

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.torberel.bookingdesk.notifications.NotificationOrigin
import com.torberel.bookingdesk.notifications.NotificationPermissionBridge
import com.torberel.bookingdesk.notifications.NotificationPermissionController
import com.torberel.bookingdesk.notifications.TorberelNotificationChannels

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var permissions: NotificationPermissionController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // The web app and its bridge run on JavaScript; its own links stay in the view.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // Created here: its result launcher must be registered before STARTED.
        permissions = NotificationPermissionController(this)
        // The bridge is added before the first loadUrl because a web message listener only reaches
        // pages loaded after it is added.
        NotificationPermissionBridge.install(webView, permissions)
        TorberelNotificationChannels.create(this)
        permissions.showFirstRunExplanation()
        webView.loadUrl(destination(intent))
    }

    // A notification tapped while this activity is on top arrives here (CLEAR_TOP | SINGLE_TOP).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The destination is worked out again for every new intent, so a tap without a trusted
        // extra reloads the app origin and replaces the current page.
        webView.loadUrl(destination(intent))
    }

    override fun onDestroy() {
        // The controller is closed before the activity's own teardown runs.
        permissions.close()
        super.onDestroy()
    }

    // The service puts a resolved, trusted URL in the extra; anything else opens the web app.
    private fun destination(intent: Intent?): String =
        intent?.getStringExtra("destination_url")?.takeIf { NotificationOrigin.isTrusted(it) }
            ?: NotificationOrigin.APP_ORIGIN
}
