/*
 * Bridges React Native to the native SMS gateway: each method runs one native call or one
 * preference read or write, then settles its promise. Most methods catch any exception and reject
 * with a code and the exception message. Settings, pause state, SIM choice, credential-validity
 * flag and daily counters share the private preferences file smsv_prefs, while logs live in
 * smsv_logs as one JSON array string. Getters fall back to defaults for keys never written, so a
 * fresh install reports quiet hours 22 to 7 disabled, a daily limit of 500 disabled, no SIM (-1)
 * and not paused.
 */
package tech.renrador.mobile

import android.content.Context
import android.os.PowerManager
import androidx.core.content.edit
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

class SmsServiceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JS looks the module up in NativeModules under this exact string, so renaming it breaks every
     * JS caller.
     */
    override fun getName(): String = "SmsServiceModule"

    // === SERVICE PRINCIPAL ===

    @ReactMethod
    fun startService(promise: Promise) {
        try {
            SmsService.start(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun stopService(promise: Promise) {
        try {
            SmsService.stop(reactApplicationContext)
            // Stopping also cancels the watchdog job that ensureServiceRunning schedules;
            // startService never schedules it, so within this module only a later
            // ensureServiceRunning call brings the job back.
            ServiceWatchdogJob.cancel(reactApplicationContext)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // === PREPARATION AU DEMARRAGE ===

    @ReactMethod
    fun getReadiness(promise: Promise) {
        try {
            // The snapshot reaches JS as its toString() text rather than as a map, so the JS side
            // has to parse whatever format that produces.
            promise.resolve(DeviceReadiness.snapshot(reactApplicationContext).toString())
        } catch (e: Exception) {
            promise.reject("READINESS", e.message)
        }
    }

    @ReactMethod
    fun setOemConfirmed(confirmed: Boolean, promise: Promise) {
        try {
            DeviceReadiness.setOemConfirmed(reactApplicationContext, confirmed)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("READINESS", e.message)
        }
    }

    @ReactMethod
    fun requestBatteryExemption(promise: Promise) {
        // Whatever the launcher returns is handed to JS unchanged; the five open* methods below
        // follow the same pattern with no catch of their own.
        promise.resolve(SystemSettingsLauncher.requestBatteryExemption(reactApplicationContext))
    }

    @ReactMethod
    fun openAutoRevokeSettings(promise: Promise) {
        promise.resolve(SystemSettingsLauncher.openAutoRevokeSettings(reactApplicationContext))
    }

    @ReactMethod
    fun openAppDetails(promise: Promise) {
        promise.resolve(SystemSettingsLauncher.openAppDetails(reactApplicationContext))
    }

    @ReactMethod
    fun openNotificationSettings(promise: Promise) {
        promise.resolve(SystemSettingsLauncher.openNotificationSettings(reactApplicationContext))
    }

    @ReactMethod
    fun openBatterySaverSettings(promise: Promise) {
        promise.resolve(SystemSettingsLauncher.openBatterySaverSettings(reactApplicationContext))
    }

    @ReactMethod
    fun openOemAutostart(promise: Promise) {
        promise.resolve(SystemSettingsLauncher.openOemAutostart(reactApplicationContext))
    }

    @ReactMethod
    fun ensureServiceRunning(promise: Promise) {
        try {
            // The watchdog job is scheduled before the one-off ensureRunning check, and the
            // promise resolves with that check's return value.
            ServiceWatchdogJob.schedule(reactApplicationContext)
            promise.resolve(ServiceWatchdogJob.ensureRunning(reactApplicationContext))
        } catch (e: Exception) {
            promise.reject("SERVICE", e.message)
        }
    }

    // === CREDENTIALS ===

    @ReactMethod
    fun saveCredentials(deviceToken: String, appId: String, deviceId: String, promise: Promise) {
        try {
            // A new CredentialStore is built on every call over the same context; the module keeps
            // no instance between calls.
            CredentialStore(reactApplicationContext).save(
                DeviceCredentials(deviceToken, appId, deviceId),
            )
            // A fresh registration means authentication is valid again.
            reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("authInvalidated", false).apply()
            // apply() updates the in-memory preferences at once but writes to disk asynchronously,
            // so the promise can resolve before the flag is persisted.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun clearCredentials(promise: Promise) {
        try {
            // Only the stored credentials are cleared; the authInvalidated and isPaused flags in
            // smsv_prefs are left as they are.
            CredentialStore(reactApplicationContext).clear()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getCredentials(promise: Promise) {
        try {
            val credentials = CredentialStore(reactApplicationContext).load()
            if (credentials == null) {
                // Missing credentials resolve to null instead of rejecting, so JS can treat them
                // as a normal state.
                promise.resolve(null)
                return
            }
            promise.resolve(WritableNativeMap().apply {
                putString("deviceToken", credentials.deviceToken)
                putString("appId", credentials.appId)
                putString("deviceId", credentials.deviceId)
            })
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun hasCredentials(promise: Promise) {
        try {
            // The full credentials are loaded just to test for null, so a load that throws rejects
            // rather than resolving false.
            promise.resolve(CredentialStore(reactApplicationContext).load() != null)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // === PAUSE ===

    @ReactMethod
    fun setPaused(paused: Boolean, promise: Promise) {
        try {
            reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("isPaused", paused).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getPaused(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
            // Defaults to false, so a device that never called setPaused reads as not paused.
            promise.resolve(prefs.getBoolean("isPaused", false))
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // === SIM ===

    @ReactMethod
    fun setSelectedSimSubscriptionId(subscriptionId: Int, promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
            // No range check is made: any Int is stored, including -1, the same value the getter
            // returns when nothing was saved.
            prefs.edit { putInt("selectedSimSubscriptionId", subscriptionId) }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getSelectedSimSubscriptionId(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
            // -1 is returned when no subscription id has ever been stored.
            promise.resolve(prefs.getInt("selectedSimSubscriptionId", -1))
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Valide avant d'écrire : les valeurs invalides sont refusées plutôt que corrigées,
     * et l'écriture est synchrone pour pouvoir signaler un échec.
     */
    @ReactMethod
    fun saveSettings(night: Boolean, start: Int, end: Int, limited: Boolean, limit: Int, promise: Promise) {
        try {
            // require throws IllegalArgumentException, caught below, so bad input rejects before
            // anything is written. For example start 22 and end 7 passes, giving a window across
            // midnight, while start 7 and end 7 fails because an empty window is refused.
            require(start in 0..23 && end in 0..23 && start != end)
            // The limit is checked even when limited is false, so a disabled limit still needs a
            // value from 1 to 10000.
            require(limit in 1..10000)
            val ok = reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("quietHoursEnabled", night)
                .putInt("quietHoursStart", start).putInt("quietHoursEnd", end)
                .putBoolean("dailyLimitEnabled", limited).putInt("dailyLimit", limit)
                .commit()
            // commit() returns false when the write fails; check turns that into an
            // IllegalStateException so the same catch rejects with SETTINGS.
            check(ok)
            promise.resolve(true)
        } catch (e: Exception) {
            // Unlike the other methods, this rejects with a fixed message and passes the exception
            // as the cause.
            promise.reject("SETTINGS", "Réglages non enregistrés", e)
        }
    }

    // === QUIET HOURS ===

    @ReactMethod
    fun setQuietHours(enabled: Boolean, startHour: Int, endHour: Int, promise: Promise) {
        try {
            // Same hour rules as saveSettings, e.g. 22 to 7 accepted and 5 to 5 rejected, but the
            // write below goes through edit {}, which applies asynchronously rather than
            // committing.
            if (startHour !in 0..23 || endHour !in 0..23 || startHour == endHour) {
                throw IllegalArgumentException("Heures invalides")
            }
            reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
                .edit {
                    putBoolean("quietHoursEnabled", enabled)
                    putInt("quietHoursStart", startHour)
                    putInt("quietHoursEnd", endHour)
                }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getQuietHours(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
            promise.resolve(WritableNativeMap().apply {
                putBoolean("enabled", prefs.getBoolean("quietHoursEnabled", false))
                // Start 22 and end 7 are reported while enabled defaults to false, so an unsaved
                // window shows hours but is inactive.
                putInt("startHour", prefs.getInt("quietHoursStart", 22))
                putInt("endHour", prefs.getInt("quietHoursEnd", 7))
            })
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // === DAILY LIMIT ===

    @ReactMethod
    fun setDailyLimit(enabled: Boolean, limit: Int, promise: Promise) {
        try {
            // The check runs before any write, so an out-of-range limit leaves both keys
            // untouched, the enabled flag included.
            if (limit !in 1..10000) {
                throw IllegalArgumentException("Limite invalide (1 à 10000)")
            }
            reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
                .edit {
                    putBoolean("dailyLimitEnabled", enabled)
                    putInt("dailyLimit", limit)
                }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getDailyLimit(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
            promise.resolve(WritableNativeMap().apply {
                putBoolean("enabled", prefs.getBoolean("dailyLimitEnabled", false))
                // 500 is reported until a limit has been saved.
                putInt("limit", prefs.getInt("dailyLimit", 500))
            })
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getDailyStats(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
            promise.resolve(WritableNativeMap().apply {
                // The key is formatted with the default locale and time zone, so lastResetDate has
                // to be written in the same format for this string comparison to match.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                // Counters are per day: when the stored date is not today, or no date is stored,
                // every count reports 0 and the stored values are left untouched.
                val isToday = prefs.getString("lastResetDate", "") == today
                putInt("sentToday", if (isToday) prefs.getInt("sentToday", 0) else 0)
                putInt("failedToday", if (isToday) prefs.getInt("failedToday", 0) else 0)
                // When attemptedToday was never written for today, it falls back to that day's
                // sentToday value.
                putInt("attemptedToday", if (isToday) prefs.getInt("attemptedToday", prefs.getInt("sentToday", 0)) else 0)
                // The stored date is returned as it is, even when it is not today.
                putString("lastResetDate", prefs.getString("lastResetDate", ""))
            })
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    // === DIAGNOSTICS ===

    @ReactMethod
    fun getDiagnostics(promise: Promise) {
        try {
            promise.resolve(WritableNativeMap().apply {
                putString("blockedReason", GatewayReadiness.simBlock(reactApplicationContext))
                putBoolean(
                    "batteryUnrestricted",
                    reactApplicationContext.getSystemService(PowerManager::class.java)
                        .isIgnoringBatteryOptimizations(reactApplicationContext.packageName),
                )
                // The version string is hard-coded here and in WakePushService.save, so the two
                // must be changed together.
                putString("version", "2.1.7")
                // SmsService.active is read directly, giving the value at the moment of this call.
                putBoolean("serviceRunning", SmsService.active)
            })
        } catch (e: Exception) {
            promise.reject("DIAGNOSTICS", e.message)
        }
    }

    @ReactMethod
    fun getLogs(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_logs", Context.MODE_PRIVATE)
            // The elvis covers a stored null; JS receives raw JSON text and parses it itself.
            promise.resolve(prefs.getString("logs", "[]") ?: "[]")
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun clearLogs(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_logs", Context.MODE_PRIVATE)
            // The key is reset to "[]", the same value the readers fall back to, rather than
            // removed.
            prefs.edit().putString("logs", "[]").apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun exportLogs(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("smsv_logs", Context.MODE_PRIVATE)
            val logsJson = prefs.getString("logs", "[]") ?: "[]"
            // A malformed stored string makes JSONArray throw, which rejects the whole export.
            val jsonArray = JSONArray(logsJson)
            val csv = StringBuilder("timestamp,to,status,error\n")
            for (i in 0 until jsonArray.length()) {
                // getLong and getString throw on an entry lacking timestamp, to or status, so one
                // bad entry rejects the export; error is optional and becomes an empty cell.
                val log = jsonArray.getJSONObject(i)
                // Every cell is quoted with inner quotes doubled, so a"b becomes "a""b", and a
                // cell starting with =, +, - or @ gets a leading apostrophe, so +15550100 becomes
                // "'+15550100".
                csv.append(listOf(
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(log.getLong("timestamp"))),
                    log.getString("to"), log.getString("status"), log.optString("error", ""),
                ).joinToString(",") { cell ->
                    // Prefix formula-like cells so spreadsheets don't evaluate them, then quote.
                    val safe = if (cell.startsWith("=") || cell.startsWith("+") ||
                        cell.startsWith("-") || cell.startsWith("@")
                    ) "'$cell" else cell
                    "\"" + safe.replace("\"", "\"\"") + "\""
                }).append('\n')
            }
            // Only the CSV text is returned; nothing is written to a file here.
            promise.resolve(csv.toString())
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }
}
