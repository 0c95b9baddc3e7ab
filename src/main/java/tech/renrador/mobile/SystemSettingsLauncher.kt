/*
 * Opens the system screens where the user lets the relay run in the background. Each call answers
 * true when it started the screen for this app, false where the device has none.
 */
package tech.renrador.mobile

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object SystemSettingsLauncher {
    /** Autostart screens of the OEMs known to stop background apps. */
    private val OEM_AUTOSTART = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
    )

    fun requestBatteryExemption(context: Context): Boolean =
        launch(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)))

    fun openAutoRevokeSettings(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            launch(context, Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, packageUri(context)))

    fun openAppDetails(context: Context): Boolean =
        launch(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))

    fun openNotificationSettings(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            launch(context, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))

    fun openBatterySaverSettings(context: Context): Boolean =
        launch(context, Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))

    fun openOemAutostart(context: Context): Boolean =
        OEM_AUTOSTART.any { launch(context, Intent().setComponent(it)) }

    private fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    /** False when no activity takes the intent, or the system refuses to open it. */
    private fun launch(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        false
    }
}
