/*
 * Builds a one-shot JSON report of how ready the device is to send SMS. It covers build identity,
 * permissions, battery and background limits, standby bucket, installer, pairing, SIM block,
 * watchdog, recent suspensions and push token. Each probe that can throw, or that is missing on
 * older SDKs, falls back to a fixed value or JSON null, so snapshot always returns a complete
 * object. The OEM confirmation flag is the only value this object stores itself, in the same
 * preferences file that snapshot reads.
 */
package tech.renrador.mobile

import android.Manifest
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

object DeviceReadiness {
    /**
     * Key in "smsv_prefs". snapshot reads it with a default of false, and setOemConfirmed writes
     * it.
     */
    private const val PREF_OEM_CONFIRMED = "oemProtectionConfirmed"

    fun snapshot(context: Context): JSONObject {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
        val powerManager = appContext.getSystemService(PowerManager::class.java)
        val activityManager = appContext.getSystemService(ActivityManager::class.java)
        return JSONObject().apply {
            put("sdk", Build.VERSION.SDK_INT)
            put("manufacturer", Build.MANUFACTURER ?: "")
            put("brand", Build.BRAND ?: "")
            put("model", Build.MODEL ?: "")
            put("version", "2.1.7")
            put("smsPermission", granted(appContext, Manifest.permission.SEND_SMS))
            put("phonePermission", granted(appContext, Manifest.permission.READ_PHONE_STATE))
            // If the notification check throws, notifications are reported as enabled rather than
            // failing the snapshot.
            put("notificationsEnabled", try {
                NotificationManagerCompat.from(appContext).areNotificationsEnabled()
            } catch (_: Exception) { true })
            // A missing PowerManager reports false, because the null-safe comparison only passes
            // on an actual true.
            put("batteryUnrestricted", powerManager?.isIgnoringBatteryOptimizations(appContext.packageName) == true)
            put("powerSaveMode", powerManager?.isPowerSaveMode == true)
            // isBackgroundRestricted exists from API 28 (P); on older SDKs the check
            // short-circuits to false.
            put("backgroundRestricted", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager?.isBackgroundRestricted == true)
            put("autoRevokeProtected", autoRevokeProtected(appContext))
            put("standbyBucket", standbyBucket(appContext))
            put("installer", installer(appContext) ?: JSONObject.NULL)
            put("serviceRunning", SmsService.active)
            // A credential load that throws counts as not paired.
            put("paired", try {
                CredentialStore(appContext).load() != null
            } catch (_: Exception) { false })
            put("blockedReason", GatewayReadiness.simBlock(appContext) ?: JSONObject.NULL)
            put("oemConfirmed", preferences.getBoolean(PREF_OEM_CONFIRMED, false))
            put("watchdogScheduled", ServiceWatchdogJob.isScheduled(appContext))
            val (suspensions, lostMs) = SleepLog.summary(appContext)
            put("suspensions24h", suspensions)
            // Whole minutes, truncated: 119,999 ms gives 1.
            put("suspendedMinutes24h", lostMs / 60_000)
            put("pushWake", WakePushService.token(appContext) != null)
        }
    }

    fun setOemConfirmed(context: Context, confirmed: Boolean) {
        context.applicationContext
            .getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean(PREF_OEM_CONFIRMED, confirmed)
            .apply()
    }

    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns Any so the value can be a Boolean or JSONObject.NULL. Below API 30 (R) the app is
     * reported as protected.
     */
    private fun autoRevokeProtected(context: Context): Any {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
        return try {
            context.packageManager.isAutoRevokeWhitelisted
        } catch (_: Exception) {
            JSONObject.NULL
        }
    }

    /**
     * Below API 28, or without a UsageStatsManager, the result is JSON null; an unlisted bucket
     * value becomes "unknown".
     */
    private fun standbyBucket(context: Context): Any {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return JSONObject.NULL
        return try {
            val usageStats = context.getSystemService(UsageStatsManager::class.java)
                ?: return JSONObject.NULL
            when (usageStats.appStandbyBucket) {
                UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
                UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
                UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
                UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
                UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
                else -> "unknown"
            }
        } catch (_: Exception) {
            JSONObject.NULL
        }
    }

    /**
     * Uses getInstallSourceInfo on API 30 and up, and the deprecated call below that. Any
     * exception yields null, which snapshot stores as JSON null.
     */
    @Suppress("DEPRECATION")
    private fun installer(context: Context): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (_: Exception) {
        null
    }
}
