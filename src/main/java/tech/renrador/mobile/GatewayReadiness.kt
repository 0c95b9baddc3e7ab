/*
 * Tells whether the SIM lets SMS go out: null when it does, else a short reason for the user.
 */
package tech.renrador.mobile

import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

object GatewayReadiness {
    fun simBlock(context: Context): String? {
        val telephony = context.getSystemService(TelephonyManager::class.java)
            ?: return "Aucune carte SIM"
        when (telephony.simState) {
            TelephonyManager.SIM_STATE_READY -> Unit
            TelephonyManager.SIM_STATE_ABSENT -> return "Aucune carte SIM"
            else -> return "Carte SIM verrouillée ou pas prête"
        }
        val selected = context.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
            .getInt("selectedSimSubscriptionId", -1)
        if (selected == -1) return null
        // Without phone-state permission the choice can't be checked; SimModule asks for it.
        val info = try {
            context.getSystemService(SubscriptionManager::class.java)?.getActiveSubscriptionInfo(selected)
        } catch (_: SecurityException) {
            return null
        }
        return if (info == null) "La SIM choisie n'est plus active" else null
    }
}
