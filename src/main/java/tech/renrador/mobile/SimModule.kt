/*
 * Exposes the device's SIM subscriptions to JavaScript as an array of maps. getSimInfo turns each
 * active subscription from SubscriptionManager into a map. Only when that manager is unavailable
 * does it push the single synthetic entry from addDefaultSim, whose carrier and number come from
 * TelephonyManager helpers that swallow errors.
 */
package tech.renrador.mobile

import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

/**
 * Module natif pour accéder aux informations SIM
 * Utilisé pour afficher les cartes SIM disponibles, leur opérateur et leur index
 */
class SimModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SimModule"

  @ReactMethod
  fun getSimInfo(promise: Promise) {
    try {
      val simInfoArray = WritableNativeArray()
      // A failed cast gives null, which leads to the fallback entry.
      val subscriptionManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager

      if (subscriptionManager != null) {
        try {
          val activeSubs = subscriptionManager.activeSubscriptionInfoList
          // A null or empty list resolves an empty array, not the fallback entry.
          if (activeSubs != null && activeSubs.isNotEmpty()) {
            val defaultSmsSubscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()

            for (subInfo in activeSubs) {
              val simMap = WritableNativeMap().apply {
                putInt("subscriptionId", subInfo.subscriptionId)
                putInt("slotIndex", subInfo.simSlotIndex)
                // Missing names become a 1-based label: slot index 0 gives "SIM 1".
                putString("displayName", subInfo.displayName?.toString() ?: "SIM ${subInfo.simSlotIndex + 1}")
                putString("carrierName", subInfo.carrierName?.toString() ?: "Opérateur inconnu")
                putString("phoneNumber", "")
                putString("iccId", "")
                // True only for the subscription matching the system default SMS id; if none
                // matches, no entry is flagged.
                putBoolean("isDefault", subInfo.subscriptionId == defaultSmsSubscriptionId)
              }
              simInfoArray.pushMap(simMap)
            }
          }
        } catch (securityException: SecurityException) {
          // Its own code lets the caller ask for phone permission; returning here keeps the
          // promise from also being resolved below.
          promise.reject("PHONE_PERMISSION", "Autorisez l'accès au téléphone pour choisir la SIM")
          return
        }
      } else {
        addDefaultSim(simInfoArray)
      }

      promise.resolve(simInfoArray)
    } catch (e: Exception) {
      // Any other failure rejects with SIM_ERROR and the exception message.
      promise.reject("SIM_ERROR", "Failed to get SIM info: ${e.message}", e)
    }
  }

  private fun addDefaultSim(simInfoArray: WritableNativeArray) {
    val defaultSimMap = WritableNativeMap().apply {
      // The fallback entry stands for no real subscription.
      putInt("subscriptionId", SubscriptionManager.INVALID_SUBSCRIPTION_ID)
      putInt("slotIndex", 0)
      putString("displayName", "SIM par défaut")
      putString("carrierName", getDefaultCarrierName())
      putString("phoneNumber", getDefaultPhoneNumber())
      putString("iccId", "")
      putBoolean("isDefault", true)
    }
    simInfoArray.pushMap(defaultSimMap)
  }

  private fun getDefaultCarrierName(): String {
    return try {
      val telephonyManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      // A null manager or operator name, or any thrown error, gives the generic label.
      telephonyManager?.networkOperatorName ?: "Opérateur"
    } catch (e: Exception) {
      "Opérateur"
    }
  }

  private fun getDefaultPhoneNumber(): String {
    return try {
      val telephonyManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      // Without permission this read can throw; that, like a null, yields an empty string.
      telephonyManager?.line1Number ?: ""
    } catch (e: Exception) {
      ""
    }
  }
}
