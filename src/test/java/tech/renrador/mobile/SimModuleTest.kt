/*
 * Checks how SimModule turns Robolectric's active subscriptions into the list JS receives, and
 * that a missing phone permission rejects the call with a code of its own.
 */
package tech.renrador.mobile

import android.telephony.SubscriptionManager
import com.facebook.react.bridge.WritableNativeArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SimModuleTest {
    private val module = nativeModules()["SimModule"] as SimModule
    private val subscriptions = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager::class.java))

    @Test
    fun listsActiveSimsWithTheDefaultSmsOneMarked() {
        // Two SIMs, the second with no display name or carrier, so that the fallback texts are
        // used.
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setDisplayName("Perso").setCarrierName("Orange").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(1).buildSubscriptionInfo(),
        )
        // Subscription 4 is the default for SMS, so only the second entry is marked isDefault.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(4)
        val sims = (call { module.getSimInfo(it) }.value as WritableNativeArray).toArrayList().map { it as Map<*, *> }
        assertEquals(listOf(3, 4), sims.map { it["subscriptionId"] })
        // The nameless SIM in slot 1 is shown as "SIM 2", and its missing carrier as "Opérateur
        // inconnu".
        assertEquals(listOf("Perso", "SIM 2"), sims.map { it["displayName"] })
        assertEquals(listOf("Orange", "Opérateur inconnu"), sims.map { it["carrierName"] })
        assertEquals(listOf(false, true), sims.map { it["isDefault"] })
    }

    @Test
    fun asksForThePhonePermission() {
        // With the phone-state permission denied, getSimInfo rejects with the code
        // PHONE_PERMISSION.
        subscriptions.setReadPhoneStatePermission(false)
        assertEquals("PHONE_PERMISSION", call { module.getSimInfo(it) }.code)
    }
}
