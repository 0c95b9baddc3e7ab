/*
 * Keeps the pairing with the gateway in a private preferences file of its own. Writes are
 * synchronous (commit), so a saved pairing is on disk when save returns.
 */
package tech.renrador.mobile

import android.content.Context

data class DeviceCredentials(val deviceToken: String, val appId: String, val deviceId: String)

class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("smsv_credentials", Context.MODE_PRIVATE)

    fun save(credentials: DeviceCredentials) {
        check(prefs.edit()
            .putString("deviceToken", credentials.deviceToken)
            .putString("appId", credentials.appId)
            .putString("deviceId", credentials.deviceId)
            .commit())
    }

    /** Null unless all three values are saved. */
    fun load(): DeviceCredentials? {
        val deviceToken = prefs.getString("deviceToken", null) ?: return null
        val appId = prefs.getString("appId", null) ?: return null
        val deviceId = prefs.getString("deviceId", null) ?: return null
        return DeviceCredentials(deviceToken, appId, deviceId)
    }

    fun clear() {
        check(prefs.edit().clear().commit())
    }
}
