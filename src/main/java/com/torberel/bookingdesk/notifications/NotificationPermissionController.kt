/*
 * Runs the notification permission flow for one activity, then an optional battery optimization
 * exemption request, and reports notification state as JSON for the web bridge. Flags stored in
 * SharedPreferences make each dialog appear on its own at most once. The in-memory
 * permissionPending flag and the two dialog references stop prompts from overlapping. The usual
 * path is showFirstRunExplanation or requestFromUser, then the explanation dialog, then the system
 * permission request, and on grant the battery dialog. The instance must be created before the
 * activity is started, because registerForActivityResult runs at construction, and close should be
 * called to dismiss open dialogs.
 */
package com.torberel.bookingdesk.notifications

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.torberel.bookingdesk.R
import org.json.JSONException
import org.json.JSONObject

class NotificationPermissionController(private val activity: AppCompatActivity) {
    /**
     * This stores the keys "explained", "requested" and "battery_explained". Each is only ever set
     * to true.
     */
    private val preferences = activity.getSharedPreferences("notification_permission", AppCompatActivity.MODE_PRIVATE)
    private var explanation: AlertDialog? = null
    private var batteryDialog: AlertDialog? = null
    /**
     * This is true from launching the system permission request until its result callback runs.
     */
    private var permissionPending = false

    /**
     * A denial only clears the pending flag. The battery dialog follows only a grant.
     */
    private val requestPermission = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionPending = false
        // Once notifications are granted, go on to ask for the battery exemption.
        if (granted) requestBatteryUnrestrictedIfNeeded()
    }

    // Reports the app's native notification state to the web UI.
    @Throws(JSONException::class)
    fun status(): JSONObject {
        val manager = NotificationManagerCompat.from(activity)
        val result = JSONObject()
            .put("permissionGranted", permissionGranted())
            .put("systemEnabled", manager.areNotificationsEnabled())
        // A channel counts as enabled only if it exists with an importance above none.
        val arrivalChannel = manager.getNotificationChannel(TorberelNotificationChannels.ARRIVALS)
        // A deleted channel, or one the user set to none, reports false even when app-wide
        // notifications are on.
        result.put("arrivalChannelEnabled", arrivalChannel != null && arrivalChannel.importance > NotificationManager.IMPORTANCE_NONE)
        val requestChannel = manager.getNotificationChannel(TorberelNotificationChannels.REQUESTS)
        result.put("requestChannelEnabled", requestChannel != null && requestChannel.importance > NotificationManager.IMPORTANCE_NONE)
        // A visible explanation dialog also counts as pending, so the page can wait while the user
        // decides.
        result.put("permissionPending", permissionPending || explanation?.isShowing == true)
        // Both values are constant false in this method.
        result.put("registered", false)
        result.put("deliveryActive", false)
        return result
    }

    fun showFirstRunExplanation() {
        // On API 33+ with no grant and no earlier explanation, the battery request is put off. It
        // then comes only through the grant callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permissionGranted() && !preferences.getBoolean("explained", false)) {
            showExplanation(); return
        }
        // Already granted — go on to the battery exemption request.
        if (permissionGranted()) requestBatteryUnrestrictedIfNeeded()
    }

    /**
     * True if the OS exempts this app from battery optimization, or if the
     * power service is unavailable.
     */
    fun isIgnoringBatteryOptimizations(): Boolean {
        // When the power service is missing or of another type, this reports true, so no battery
        // dialog is shown.
        val powerManager = activity.getSystemService(android.content.Context.POWER_SERVICE) as? PowerManager ?: return true
        return powerManager.isIgnoringBatteryOptimizations(activity.packageName)
    }

    /**
     * Ask once to exempt the app from battery optimisations. Shows a small
     * dialog, then launches the system intent. Any answer, including cancel,
     * marks the request as asked so it is not shown again automatically.
     */
    fun requestBatteryUnrestrictedIfNeeded() {
        if (isIgnoringBatteryOptimizations()) return
        if (preferences.getBoolean("battery_explained", false)) return
        // The battery dialog is never stacked on top of the permission explanation or on an
        // earlier battery dialog.
        if (explanation?.isShowing == true || batteryDialog?.isShowing == true) return
        if (activity.isFinishing || activity.isDestroyed) return
        batteryDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.battery_unrestricted_title)
            .setMessage(R.string.battery_unrestricted_message)
            .setPositiveButton(R.string.battery_unrestricted_allow) { _, _ ->
                preferences.edit().putBoolean("battery_explained", true).apply()
                // The flag is set before launching, so a failed launch still counts as asked. The
                // fallbacks run in order: direct request, then the general optimization list, then
                // app details.
                try {
                    // Ask the system directly to exempt this app.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    try {
                        activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (e2: Exception) {
                        // Last-resort: open the generic app-info page.
                        openAppDetails()
                    }
                }
            }
            .setNegativeButton(R.string.notification_permission_later) { _, _ ->
                preferences.edit().putBoolean("battery_explained", true).apply()
            }
            .setOnCancelListener { preferences.edit().putBoolean("battery_explained", true).apply() }
            .create()
        batteryDialog?.show()
    }

    private fun openAppDetails() {
        try {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
        } catch (e: Exception) { /* ignore */ }
    }

    fun requestFromUser() {
        // Repeated calls while a prompt is in progress do nothing, which lets the page call this
        // freely.
        if (permissionPending || explanation?.isShowing == true || activity.isFinishing || activity.isDestroyed) return
        // Below API 33 there is no runtime permission. Notification settings open only if
        // notifications are switched off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) openSettings()
            return
        }
        if (permissionGranted()) return
        // The request was made before and the system no longer offers a rationale, so its dialog
        // would not appear. Settings is the only way forward. On the first request, "requested" is
        // false and the explanation is shown.
        val deniedPreviously = preferences.getBoolean("requested", false) &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        if (deniedPreviously) openSettings() else showExplanation()
    }

    /**
     * Below API 33 this is always true, so the pre-33 paths in other methods never show the
     * explanation.
     */
    private fun permissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun showExplanation() {
        if (explanation?.isShowing == true || permissionPending || activity.isFinishing || activity.isDestroyed) return
        explanation = AlertDialog.Builder(activity)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_explanation)
            .setPositiveButton(R.string.notification_permission_continue) { _, _ ->
                preferences.edit().putBoolean("explained", true).apply()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    preferences.edit().putBoolean("requested", true).apply()
                    // This is set before launch so that status() reports pending while the system
                    // dialog is up.
                    permissionPending = true
                    requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            .setNegativeButton(R.string.notification_permission_later) { _, _ ->
                preferences.edit().putBoolean("explained", true).apply()
            }
            .setOnCancelListener { preferences.edit().putBoolean("explained", true).apply() }
            .create()
        explanation?.show()
    }

    private fun openSettings() {
        activity.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))
    }

    /**
     * dismiss does not run the cancel listeners, so dialogs closed here are not recorded as
     * answered and can appear again later.
     */
    fun close() {
        explanation?.dismiss(); explanation = null
        batteryDialog?.dismiss(); batteryDialog = null
    }
}
