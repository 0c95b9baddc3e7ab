/*
 * Handles Firebase Cloud Messaging callbacks and keeps the latest push token in smsv_prefs under
 * pushToken, where token() reads it back. Every incoming message only calls SmsService.nudge, and
 * a token, whether delivered through onNewToken or fetched by register, goes through the same save
 * path.
 */
package tech.renrador.mobile

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives push wake-ups. The message content is ignored: a push only nudges
 * the SMS service.
 */
class WakePushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("SmsService", "Woken by a push")
        SmsService.nudge(this)
    }

    override fun onNewToken(token: String) {
        // Firebase calls this whenever it issues a new token, so token() stays current without
        // another register call.
        save(this, token)
    }

    companion object {
        private const val KEY = "pushToken"

        /** Whether Firebase is initialised in this build. */
        fun configured(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

        fun token(context: Context): String? =
            context.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE).getString(KEY, null)

        /** Fetches the current push token and stores it; failures are only logged. */
        fun register(context: Context) {
            // FirebaseMessaging.getInstance() needs an initialised FirebaseApp, so the check
            // returns before calling it when none exists.
            if (!configured(context)) {
                Log.i("SmsService", "Push wake-up is not configured in this build")
                return
            }
            // The application context is captured for the asynchronous listener so it does not
            // keep a shorter-lived context alive.
            val appContext = context.applicationContext
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { save(appContext, it) }
                .addOnFailureListener { Log.w("SmsService", "No push registration: ${it.message}") }
        }

        private fun save(context: Context, token: String) {
            // apply() writes to disk asynchronously, but token() sees the new value at once
            // through the in-memory preferences.
            context.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE).edit().putString(KEY, token).apply()
            // The token is logged only in release-candidate versions.
            if ("2.1.7".contains("-rc")) Log.i("SmsService", "Push token: $token")
        }
    }
}
