package tech.renrador.mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import com.facebook.react.bridge.WritableNativeArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, not a test: it plays JavaScript and the radio against the gateway stub.
 * Run: mvn -q test -Dtest=RelayExample -Dsms='+33612345678=Bonjour;+33698765432=À demain'
 */
@RunWith(RobolectricTestRunner::class)
class RelayExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val gateway = stubGateway("example-token", "example-device")

        // JavaScript's part: the modules by name, pairing, SIMs, then the relay.
        val modules = nativeModules()
        val sms = modules["SmsServiceModule"] as SmsServiceModule
        val sim = modules["SimModule"] as SimModule
        call { sms.saveCredentials("example-token", "example-app", "example-device", it) }
        println("SIMs: " + (call { sim.getSimInfo(it) }.value as WritableNativeArray).toArrayList())
        val service = startRelay(sms)

        val wanted = System.getProperty("sms", "+33612345678=Bonjour").split(";").map { it.split("=", limit = 2) }
        wanted.forEach { (to, text) -> gateway.queue(to, text) }
        SmsService.poke()

        // The radio's part: each SMS is sent, then delivered.
        val radio = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(-1))
        val sent = wanted.map { (to, _) -> radioSends(radio, to) }
        sent.forEach { it.deliveryIntent.send(app, Activity.RESULT_OK, Intent()) }
        shadowOf(Looper.getMainLooper()).idle()
        fun held() = gateway.messages().let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
        await("delivered reports") { held().all { it.getString("status") == "delivered" } }

        held().forEach { println("Gateway: $it") }
        println("Daily stats: " + call { sms.getDailyStats(it) }.map)
        println("Logs (CSV):\n" + call { sms.exportLogs(it) }.value)
        service.destroy()
        gateway.stop()
    }
}
