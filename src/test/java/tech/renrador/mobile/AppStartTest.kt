/*
 * Checks that the application's package yields both native modules under the names JS uses, and
 * that each answers a first call: the relay is not paused, and no SIM is listed.
 */
package tech.renrador.mobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun bothModulesComeFromTheApplicationsPackage() {
        val modules = nativeModules()
        val sms = modules["SmsServiceModule"] as SmsServiceModule
        val sim = modules["SimModule"] as SimModule
        assertEquals(false, call { sms.getPaused(it) }.value)
        assertEquals(0, (call { sim.getSimInfo(it) }.value as com.facebook.react.bridge.WritableNativeArray).toArrayList().size)
    }
}
