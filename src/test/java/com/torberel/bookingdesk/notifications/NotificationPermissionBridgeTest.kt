/*
 * Tests the JavaScript bridge that MainActivity installs on its WebView. Two Robolectric shadows
 * make WebViewFeature report web message listener support and make
 * WebViewCompat.addWebMessageListener record the allowed-origin rules and the listener, so no
 * WebView provider is needed. Each test then calls the captured listener directly, as a page
 * posting a message would. Replies go through a recording JavaScriptReplyProxy and are parsed as
 * JSON, and post returns the single reply, or null when the bridge sends none.
 */
package com.torberel.bookingdesk.notifications

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import com.torberel.bookingdesk.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Under Robolectric no WebView provider supports web message listeners: these stand in for one.
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        var rules = emptySet<String>()
        lateinit var listener: WebViewCompat.WebMessageListener

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, rules: Set<String>, listener: WebViewCompat.WebMessageListener) {
            // Both are kept so tests can check the offered origins and call onPostMessage on the
            // listener themselves.
            this.rules = rules
            this.listener = listener
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class NotificationPermissionBridgeTest {
    private val webView: WebView
    private val replies = mutableListOf<JSONObject>()
    /**
     * Only string replies are recorded; the ByteArray overload drops its input.
     */
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies += JSONObject(message) }
        override fun postMessage(arrayBuffer: ByteArray) {}
    }

    init {
        // Answered first, so requestPermission finds no dialog up.
        RuntimeEnvironment.getApplication().getSharedPreferences("notification_permission", 0)
            .edit().putBoolean("explained", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    private fun post(data: String, origin: String = NotificationOrigin.APP_ORIGIN): JSONObject? {
        replies.clear()
        // The message is posted as from the main frame (true) at the given origin, which defaults
        // to the app origin so only the rejection cases pass another.
        ShadowWebViewCompat.listener.onPostMessage(webView, WebMessageCompat(data), Uri.parse(origin), true, proxy)
        // The looper is idled so a reply posted to the main thread, not sent inline, is still
        // captured.
        shadowOf(Looper.getMainLooper()).idle()
        return replies.singleOrNull()
    }

    @Test
    fun objectIsOfferedToTheTrustedOrigins() {
        // Rules are https origins built from each trusted host, with no path or port.
        assertEquals(NotificationOrigin.TRUSTED_HOSTS.map { "https://$it" }.toSet(), ShadowWebViewCompat.rules)
    }

    @Test
    fun getStatusRepliesWithStatusAndId() {
        val reply = post("""{"id":"s-1","action":"getStatus"}""")!!
        assertEquals("s-1", reply.getString("id"))
        // The permission is never granted in this test, while the arrivals channel exists enabled
        // because MainActivity created it.
        assertFalse(reply.getBoolean("permissionGranted"))
        assertTrue(reply.getBoolean("arrivalChannelEnabled"))
    }

    @Test
    fun requestPermissionAsksTheUser() {
        val reply = post("""{"id":"r1","action":"requestPermission"}""")!!
        assertEquals("r1", reply.getString("id"))
        // The reply does not wait for the user's answer; it reports the request as pending and
        // echoes the id.
        assertTrue(reply.getBoolean("permissionPending"))
    }

    @Test
    fun getRegistrationTokenRepliesWithToken() {
        // Auto-init is switched off first so the last assertion shows the bridge turned it back
        // on.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false)
        val reply = post("""{"id":"t1","action":"getRegistrationToken"}""")!!
        assertTrue(reply.getBoolean("ok"))
        assertEquals("android", reply.getString("platform"))
        assertEquals(FirebaseMessaging.getInstance().token.result, reply.getString("token"))
        assertTrue(reply.getString("deviceName").isNotBlank())
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
    }

    @Test
    fun unsupportedActionGetsAnErrorAndBadMessagesNone() {
        // An unknown action still gets an error reply. An untrusted origin, an id containing a
        // space, truncated JSON and a message padded past 2048 characters get no reply at all.
        assertEquals("Unsupported notification action.", post("""{"id":"u1","action":"delete"}""")!!.getString("error"))
        assertEquals(null, post("""{"id":"u2","action":"getStatus"}""", "https://evil.example"))
        assertEquals(null, post("""{"id":"bad id","action":"getStatus"}"""))
        assertEquals(null, post("""{"id":"u3","""))
        assertEquals(null, post("""{"id":"u4","action":"getStatus","pad":"${"x".repeat(2048)}"}"""))
    }
}
