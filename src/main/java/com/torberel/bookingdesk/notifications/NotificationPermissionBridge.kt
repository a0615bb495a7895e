/*
 * Gives a WebView page a message channel named TorberelNotifications, through which the page reads
 * notification status, opens the permission prompt, or fetches a Firebase Cloud Messaging
 * registration token. install registers one listener, and only when the WebView supports web
 * message listeners. It returns whether it did. Each message must pass frame, origin, type and
 * size checks and parse as JSON with a valid id, or it is dropped without a reply. Status and
 * prompting go to NotificationPermissionController, while token fetching talks to Firebase
 * directly and echoes the id in every reply.
 */
package com.torberel.bookingdesk.notifications

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object NotificationPermissionBridge {
    fun install(webView: WebView, permissions: NotificationPermissionController): Boolean {
        // A false return means nothing was injected, so the page gets no TorberelNotifications
        // object.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        WebViewCompat.addWebMessageListener(
            webView,
            "TorberelNotifications",
            // The same hosts the listener trusts, so the object is injected where it may answer.
            NotificationOrigin.TRUSTED_HOSTS.map { "https://$it" }.toSet(),
        ) { view, message, sourceOrigin, isMainFrame, reply ->
            if (!isMainFrame || !NotificationOrigin.isTrusted(sourceOrigin.toString()) || !NotificationOrigin.isTrusted(view.url) ||
                message.type != WebMessageCompat.TYPE_STRING || message.data == null || message.data!!.length > 2048
            ) return@addWebMessageListener
            // Malformed JSON gets no reply, because there is no id yet to answer to.
            val json = try { JSONObject(message.data!!) } catch (e: Exception) { return@addWebMessageListener }
            val id = json.optString("id")
            // A missing id comes back from optString as an empty string and fails the {1,64}
            // length rule, so "req-7" passes but a message without an id is ignored.
            if (!id.matches(Regex("[A-Za-z0-9_-]{1,64}"))) return@addWebMessageListener
            when (json.optString("action")) {
                "getStatus" -> reply.postMessage(permissions.status().put("id", id).toString())
                "requestPermission" -> {
                    // The reply below is built right after the prompt or settings screen is
                    // opened, so it shows the state at that moment, for example permissionPending
                    // true while the dialog shows, not the user's eventual answer.
                    permissions.requestFromUser()
                    reply.postMessage(permissions.status().put("id", id).toString())
                }
                "getRegistrationToken" -> {
                    val packageContext = view.context.applicationContext
                    // The variant comes from the installed app's debuggable flag, not from a build
                    // constant.
                    val debugApplication = (packageContext.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    val variant = if (debugApplication) "debug" else "release"
                    val model = Build.MODEL ?: "Android"
                    val manufacturer = Build.MANUFACTURER ?: ""
                    // With manufacturer "Acme" and model "X1" this gives "Acme X1". With model
                    // "Acme X1" the model is kept as is, so the name is not doubled.
                    val manufacturerModel = if (manufacturer.isBlank() || model.startsWith(manufacturer, ignoreCase = true)) model.trim() else "$manufacturer $model".trim()
                    val customName = try {
                        // A missing, blank or unreadable device name becomes null, and the
                        // hardware name is used instead.
                        Settings.Global.getString(packageContext.contentResolver, Settings.Global.DEVICE_NAME)?.trim()?.takeIf { it.isNotBlank() }
                    } catch (e: Exception) { null }
                    // Combine the user-chosen device name with the hardware identity when they differ.
                    val deviceName = when {
                        // Custom name "Front desk" with hardware "Acme X1" gives "Front desk (Acme
                        // X1)", cut to 100 characters. A custom name equal to either hardware form
                        // is used alone.
                        customName != null && !customName.equals(manufacturerModel, ignoreCase = true) && !customName.equals(model, ignoreCase = true) ->
                            "$customName ($manufacturerModel)".take(100)
                        customName != null -> customName
                        else -> manufacturerModel
                    }
                    try {
                        val messaging = FirebaseMessaging.getInstance()
                        // Auto-init is turned on so Firebase may create and refresh the token that
                        // the page is about to receive.
                        messaging.isAutoInitEnabled = true
                        // The reply is posted later from this callback, not before install's
                        // listener returns.
                        messaging.token.addOnCompleteListener { task ->
                            if (task.isSuccessful && !task.result.isNullOrBlank()) {
                                reply.postMessage(JSONObject().put("id", id).put("ok", true).put("platform", "android").put("variant", variant).put("token", task.result).put("deviceName", deviceName).toString())
                                return@addOnCompleteListener
                            }
                            // Retry once after a short delay before reporting a failure.
                            Handler(Looper.getMainLooper()).postDelayed({
                                // There is exactly one retry, 1500 ms later on the main thread. A
                                // second failure is reported rather than retried.
                                messaging.token.addOnCompleteListener { retry ->
                                    if (retry.isSuccessful && !retry.result.isNullOrBlank()) {
                                        reply.postMessage(JSONObject().put("id", id).put("ok", true).put("platform", "android").put("variant", variant).put("token", retry.result).put("deviceName", deviceName).toString())
                                        return@addOnCompleteListener
                                    }
                                    // The retry's error is preferred, and the first attempt's
                                    // error is used only when the retry has none.
                                    val failure = retry.exception ?: task.exception
                                    // One level of wrapping is removed, so the page sees, for
                                    // example, "IOException: …" instead of the outer wrapper type.
                                    val cause = failure?.cause ?: failure
                                    val detail = cause?.let { "${it::class.java.simpleName}: ${it.message}" } ?: "Failed to acquire FCM registration token"
                                    reply.postMessage(JSONObject().put("id", id).put("ok", false).put("error", detail).toString())
                                }
                            }, 1500)
                        }
                    } catch (error: Exception) {
                        // This covers only synchronous throws, such as from getInstance. Failures
                        // inside the task go through the listener above.
                        reply.postMessage(JSONObject().put("id", id).put("ok", false).put("error", error.message ?: "Firebase messaging error").toString())
                    }
                }
                else -> reply.postMessage(JSONObject().put("id", id).put("error", "Unsupported notification action.").toString())
            }
        }
        return true
    }
}
