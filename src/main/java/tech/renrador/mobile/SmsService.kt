/*
 * The relay: a foreground service whose loop, on a thread of its own, fetches the SMS that the
 * gateway has queued for this device, sends each through SmsDispatcher, counts and logs it, then
 * reports the ledger's statuses back. It obeys pause, quiet hours, the daily limit and the SIM
 * block, and stops for good once the gateway refuses the pairing. The gateway's base URL is
 * serverUrl in smsv_prefs.
 */
package tech.renrador.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class SmsService : Service() {
    @Volatile
    private var running = false
    private var worker: Thread? = null
    private val rejection = PairingRejection()

    override fun onCreate() {
        super.onCreate()
        active = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        WakePushService.register(this)
        if (worker == null) {
            running = true
            worker = Thread(::loop, "SmsService").apply { start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        active = false
        poke()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun loop() {
        while (running) {
            try {
                round()
            } catch (e: Exception) {
                Log.w(TAG, "Tour du relais interrompu", e)
            }
            if (running) pause(INTERVAL_MS)
        }
    }

    private fun round() {
        val credentials = CredentialStore(this).load() ?: return
        val prefs = getSharedPreferences("smsv_prefs", MODE_PRIVATE)
        if (prefs.getBoolean("isPaused", false) || prefs.getBoolean("authInvalidated", false)) return
        val ledger = SmsDeliveryLedger(this)
        if (maySend(prefs)) {
            val queued = call("GET", "/api/device/messages", credentials, null)
                ?.optJSONArray("messages") ?: JSONArray()
            for (i in 0 until queued.length()) {
                if (!running || !maySend(prefs)) break
                val message = queued.getJSONObject(i)
                val id = message.getString("id")
                // A message already in the ledger was sent before: only its report is due.
                if (ledger.status(id) != null) continue
                send(ledger, credentials.appId, id, message.getString("to"), message.getString("content"))
            }
        }
        report(ledger, credentials)
        ledger.prune()
    }

    /** Not in quiet hours, under the daily limit, and the SIM lets SMS go out. */
    private fun maySend(prefs: SharedPreferences): Boolean {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val start = prefs.getInt("quietHoursStart", 22)
        val end = prefs.getInt("quietHoursEnd", 7)
        val quiet = prefs.getBoolean("quietHoursEnabled", false) &&
            if (start < end) hour in start until end else hour >= start || hour < end
        val limited = prefs.getBoolean("dailyLimitEnabled", false) &&
            todayCount(prefs, "attemptedToday", today()) >= prefs.getInt("dailyLimit", 500)
        return !quiet && !limited && GatewayReadiness.simBlock(this) == null
    }

    private fun send(ledger: SmsDeliveryLedger, owner: String, id: String, to: String, content: String) {
        var error: String? = null
        val status = try {
            runBlocking { SmsDispatcher(this@SmsService).send(smsManager(), id, to, content, owner) }
        } catch (e: Exception) {
            error = e.message
            // Recorded as failed, so that the gateway hears of it and does not queue it again.
            if (ledger.begin(id, 1, owner)) ledger.mark(id, "failed")
            "failed"
        }
        count(status)
        log(to, status, error)
    }

    private fun smsManager(): SmsManager {
        val selected = getSharedPreferences("smsv_prefs", MODE_PRIVATE).getInt("selectedSimSubscriptionId", -1)
        val id = if (selected == -1) SubscriptionManager.getDefaultSmsSubscriptionId() else selected
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java).createForSubscriptionId(id)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(id)
        }
    }

    /** The value of a daily counter on [today], as getDailyStats reads it. */
    private fun todayCount(prefs: SharedPreferences, key: String, today: String): Int {
        if (prefs.getString("lastResetDate", "") != today) return 0
        return if (key == "attemptedToday") prefs.getInt(key, prefs.getInt("sentToday", 0)) else prefs.getInt(key, 0)
    }

    private fun count(status: String) {
        val prefs = getSharedPreferences("smsv_prefs", MODE_PRIVATE)
        val sent = if (status == "sent" || status == "delivered") 1 else 0
        val failed = if (status == "failed") 1 else 0
        val today = today()
        prefs.edit()
            .putInt("attemptedToday", todayCount(prefs, "attemptedToday", today) + 1)
            .putInt("sentToday", todayCount(prefs, "sentToday", today) + sent)
            .putInt("failedToday", todayCount(prefs, "failedToday", today) + failed)
            .putString("lastResetDate", today)
            .commit()
    }

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /** Appends to the JSON array "logs" in smsv_logs, keeping the latest LOGS_KEPT entries. */
    private fun log(to: String, status: String, error: String?) {
        val prefs = getSharedPreferences("smsv_logs", MODE_PRIVATE)
        val logs = JSONArray(prefs.getString("logs", "[]") ?: "[]")
        logs.put(JSONObject().put("timestamp", System.currentTimeMillis()).put("to", to)
            .put("status", status).putOpt("error", error))
        val kept = JSONArray()
        for (i in maxOf(0, logs.length() - LOGS_KEPT) until logs.length()) kept.put(logs.get(i))
        prefs.edit().putString("logs", kept.toString()).commit()
    }

    /** Posts the ledger's pending statuses until none is left, acknowledging those the gateway took. */
    private fun report(ledger: SmsDeliveryLedger, credentials: DeviceCredentials) {
        while (running) {
            val batch = ledger.reports(credentials.appId)
            if (batch.isEmpty()) return
            val reports = JSONArray(batch.map { (id, status) -> JSONObject().put("id", id).put("status", status) })
            call("POST", "/api/device/reports", credentials, JSONObject().put("reports", reports)) ?: return
            batch.forEach { (id, status) -> ledger.acknowledge(id, status) }
        }
    }

    /**
     * One gateway request. Returns the answer's JSON on success, else null; a refusal of the
     * pairing that PairingRejection believes invalidates it and stops the relay.
     */
    private fun call(method: String, path: String, credentials: DeviceCredentials, body: JSONObject?): JSONObject? {
        val base = getSharedPreferences("smsv_prefs", MODE_PRIVATE).getString("serverUrl", null) ?: DEFAULT_SERVER_URL
        val connection = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer ${credentials.deviceToken}")
            connection.setRequestProperty("X-App-Id", credentials.appId)
            connection.setRequestProperty("X-Device-Id", credentials.deviceId)
            WakePushService.token(this)?.let { connection.setRequestProperty("X-Push-Token", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
            if (status in 200..299) {
                rejection.accepted()
                return JSONObject(text ?: "{}")
            }
            Log.w(TAG, "Passerelle : $method $path a répondu $status")
            if (PairingRejection.isExplicit(status, text) ||
                PairingRejection.isFinalRefusal(status, text) && rejection.refused(SystemClock.elapsedRealtime())
            ) {
                getSharedPreferences("smsv_prefs", MODE_PRIVATE).edit().putBoolean("authInvalidated", true).commit()
                running = false
                stopSelf()
            }
            return null
        } finally {
            connection.disconnect()
        }
    }

    /** Waits, or less when poked; a wait that lasted longer than asked is a suspension. */
    private fun pause(askedMs: Long) {
        val started = SystemClock.elapsedRealtime()
        wake.tryAcquire(askedMs, TimeUnit.MILLISECONDS)
        wake.drainPermits()
        val lost = SleepLog.lost(askedMs, SystemClock.elapsedRealtime() - started)
        if (lost > 0) SleepLog.record(this, lost)
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Relais SMS", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Indique que le relais SMS est en marche" },
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SMSV est actif")
            .setContentText("Les SMS en attente partent de ce téléphone")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "SmsService"
        private const val CHANNEL_ID = "smsv_service_channel"
        private const val NOTIFICATION_ID = 1
        private const val INTERVAL_MS = 30_000L
        private const val LOGS_KEPT = 500
        private const val DEFAULT_SERVER_URL = "http://localhost:8080"
        private val wake = Semaphore(0)

        /** True from the service's creation to its destruction. */
        @Volatile
        var active = false
            private set

        /** Starts the relay in the foreground; the system may refuse it from the background. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, SmsService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SmsService::class.java))
        }

        /** Ends the relay's current wait at once. */
        fun poke() {
            wake.release()
        }

        /** A push: wakes the relay, or starts it where paired and not running. */
        fun nudge(context: Context) {
            poke()
            ServiceWatchdogJob.ensureRunning(context)
        }
    }
}
