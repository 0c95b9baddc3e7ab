/*
 * Exercises SmsServiceModule's promise-based methods under Robolectric and reads each result from
 * the TestPromise that call settles. Most tests write a setting through the module and read it
 * back through its getters. Some tests also seed or inspect the smsv_prefs and smsv_logs
 * preference files directly, to set dates, counters or malformed logs. Each test relies on
 * Robolectric's fresh application state: for example, no credentials are saved when a test begins.
 */
package tech.renrador.mobile

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsServiceModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The module is taken from the packages of MainApplication's React host under the name
     * SmsServiceModule, so the cast fails if that name maps to another type.
     */
    private val module = nativeModules()["SmsServiceModule"] as SmsServiceModule
    /**
     * These are the preference files the module reads, opened here so tests can seed dates,
     * counters and raw log JSON, or check that nothing was written.
     */
    private val prefs = app.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
    private val logs = app.getSharedPreferences("smsv_logs", Context.MODE_PRIVATE)

    /**
     * getReadiness resolves a JSON string rather than a map, so the string is parsed before its
     * fields are read.
     */
    private fun readiness() = JSONObject(call { module.getReadiness(it) }.value as String)

    @Test
    fun pairingIsSavedReadAndCleared() {
        // With nothing saved, getCredentials resolves null rather than an empty map.
        assertNull(call { module.getCredentials(it) }.value)
        call { module.saveCredentials("token-1", "app-1", "device-1", it) }
        assertEquals(
            mapOf("deviceToken" to "token-1", "appId" to "app-1", "deviceId" to "device-1"),
            call { module.getCredentials(it) }.map,
        )
        assertEquals(true, call { module.hasCredentials(it) }.value)
        // The paired flag in readiness follows the saved credentials, and it turns false again
        // after clearCredentials.
        assertTrue(readiness().getBoolean("paired"))
        call { module.clearCredentials(it) }
        assertEquals(false, call { module.hasCredentials(it) }.value)
        assertFalse(readiness().getBoolean("paired"))
    }

    @Test
    fun pauseAndSimChoiceAreStored() {
        call { module.setPaused(true, it) }
        assertEquals(true, call { module.getPaused(it) }.value)
        // -1 is what the module reports while no SIM has been chosen.
        assertEquals(-1, call { module.getSelectedSimSubscriptionId(it) }.value)
        call { module.setSelectedSimSubscriptionId(2, it) }
        assertEquals(2, call { module.getSelectedSimSubscriptionId(it) }.value)
    }

    @Test
    fun quietHoursAndDailyLimitHaveDefaultsAndRefuseBadValues() {
        assertEquals(mapOf("enabled" to false, "startHour" to 22, "endHour" to 7), call { module.getQuietHours(it) }.map)
        assertEquals(mapOf("enabled" to false, "limit" to 500), call { module.getDailyLimit(it) }.map)
        // Equal start and end hours (5 to 5) and a limit of 10 001 are both refused with the code
        // ERROR.
        assertEquals("ERROR", call { module.setQuietHours(true, 5, 5, it) }.code)
        assertEquals("ERROR", call { module.setDailyLimit(true, 10_001, it) }.code)
        // A range from 23 to 6 runs past midnight, so a start hour later than the end hour is
        // accepted.
        call { module.setQuietHours(true, 23, 6, it) }
        call { module.setDailyLimit(true, 20, it) }
        assertEquals(mapOf("enabled" to true, "startHour" to 23, "endHour" to 6), call { module.getQuietHours(it) }.map)
        assertEquals(mapOf("enabled" to true, "limit" to 20), call { module.getDailyLimit(it) }.map)
    }

    @Test
    fun saveSettingsWritesValidSettingsOnly() {
        // saveSettings rejects with SETTINGS when any part is bad. The second call has valid quiet
        // hours but a limit of 0 that is switched off, which shows the limit is checked even when
        // it is disabled.
        assertEquals("SETTINGS", call { module.saveSettings(true, 7, 7, true, 100, it) }.code)
        assertEquals("SETTINGS", call { module.saveSettings(true, 22, 7, false, 0, it) }.code)
        // The quiet-hours part of the second call was valid, yet nothing was stored, so both parts
        // are checked before any field is written.
        assertFalse(prefs.contains("quietHoursEnabled"))
        assertEquals(true, call { module.saveSettings(true, 22, 7, true, 100, it) }.value)
        assertEquals(mapOf("enabled" to true, "startHour" to 22, "endHour" to 7), call { module.getQuietHours(it) }.map)
        assertEquals(mapOf("enabled" to true, "limit" to 100), call { module.getDailyLimit(it) }.map)
    }

    @Test
    fun dailyStatsCountTodayOnly() {
        // lastResetDate is stale here, so getDailyStats reports 0 even though sentToday holds 4:
        // the counts only hold for the stored day.
        prefs.edit().putString("lastResetDate", "2001-01-01").putInt("sentToday", 4).commit()
        assertEquals(0, call { module.getDailyStats(it) }.map["sentToday"])
        // Today is formatted the same way as the stored date, as yyyy-MM-dd in the default locale.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        prefs.edit().putString("lastResetDate", today).commit()
        val stats = call { module.getDailyStats(it) }.map
        assertEquals(4, stats["sentToday"])
        // Only sentToday was stored, yet attemptedToday is expected to equal it (4), and
        // failedToday is expected to be 0.
        assertEquals(4, stats["attemptedToday"])
        assertEquals(0, stats["failedToday"])
    }

    @Test
    fun logsAreReadClearedAndExportedAsSafeCsv() {
        // The second entry has a number starting with = and a quote inside its error, and the
        // first entry has no error at all.
        val entries = JSONArray()
            .put(JSONObject().put("timestamp", 0L).put("to", "+33612345678").put("status", "sent"))
            .put(JSONObject().put("timestamp", 0L).put("to", "=cmd").put("status", "failed").put("error", "a\"b"))
        logs.edit().putString("logs", entries.toString()).commit()
        assertEquals(entries.toString(), call { module.getLogs(it) }.value)
        val csv = (call { module.exportLogs(it) }.value as String).lines()
        assertEquals("timestamp,to,status,error", csv[0])
        // Only the ends of the rows are checked, so the timestamp format is left open. Every field
        // is quoted, an inner quote is doubled (a"b becomes "a""b"), a number starting with + or =
        // gets a leading apostrophe, and a missing error becomes an empty quoted field.
        assertTrue(csv[1].endsWith(",\"'+33612345678\",\"sent\",\"\""))
        assertTrue(csv[2].endsWith(",\"'=cmd\",\"failed\",\"a\"\"b\""))
        call { module.clearLogs(it) }
        assertEquals("[]", call { module.getLogs(it) }.value)
        // Once the stored logs can't be parsed, exportLogs rejects with ERROR.
        logs.edit().putString("logs", "{broken").commit()
        assertEquals("ERROR", call { module.exportLogs(it) }.code)
    }

    @Test
    fun diagnosticsAndReadinessReportTheSimAndTheOemConfirmation() {
        // The telephony shadow lets the test switch the SIM state between calls.
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val diagnostics = call { module.getDiagnostics(it) }.map
        // Robolectric's default SIM state gives no blocked reason, and no service has been started
        // in this test.
        assertNull(diagnostics["blockedReason"])
        assertEquals(false, diagnostics["serviceRunning"])
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        assertEquals("Aucune carte SIM", call { module.getDiagnostics(it) }.map["blockedReason"])
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        // Subscription 7 is not an active subscription here, so readiness reports the chosen SIM
        // as no longer active even though the SIM is ready.
        call { module.setSelectedSimSubscriptionId(7, it) }
        assertEquals("La SIM choisie n'est plus active", readiness().getString("blockedReason"))
        assertFalse(readiness().getBoolean("oemConfirmed"))
        call { module.setOemConfirmed(true, it) }
        assertTrue(readiness().getBoolean("oemConfirmed"))
    }

    @Test
    fun settingsShortcutsStartTheirScreens() {
        // Each pair holds the settings action that is expected and the module method that should
        // start it.
        val screens = listOf(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to module::requestBatteryExemption,
            Intent.ACTION_AUTO_REVOKE_PERMISSIONS to module::openAutoRevokeSettings,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS to module::openAppDetails,
            Settings.ACTION_APP_NOTIFICATION_SETTINGS to module::openNotificationSettings,
            Settings.ACTION_BATTERY_SAVER_SETTINGS to module::openBatterySaverSettings,
        )
        for ((action, open) in screens) {
            assertEquals(true, call { open(it) }.value)
            val started = shadowOf(app).nextStartedActivity
            assertEquals(action, started.action)
            // The module starts these screens from a non-activity context, and Android requires
            // FLAG_ACTIVITY_NEW_TASK for that.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            // Only the intents that carry data are checked for this app's package URI.
            if (started.data != null) assertEquals("package:tech.renrador.mobile", started.dataString)
        }
        // With checkActivities on, the shadow refuses intents that no installed activity resolves,
        // and openOemAutostart then resolves false.
        shadowOf(app).checkActivities(true)
        assertEquals(false, call { module.openOemAutostart(it) }.value)
    }
}
