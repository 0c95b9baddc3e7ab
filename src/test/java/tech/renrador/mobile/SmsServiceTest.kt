/*
 * Drives SmsService end to end against a StubGateway on loopback. Each test saves a pairing that
 * matches the gateway's token, queues messages on the gateway and starts the service as the host
 * would. It then plays the radio by firing the sent and delivery intents that ShadowSmsManager
 * recorded. Statuses are read back from the gateway, which keeps each message's last reported
 * status. The relay reports from another thread, so checks poll with await, and the After step
 * destroys the service and stops the gateway so the next test starts fresh.
 */
package tech.renrador.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import gateway.StubGateway
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SmsServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = nativeModules()["SmsServiceModule"] as SmsServiceModule
    /**
     * The tests watch this shadow of the SmsManager for subscription -1 for outgoing texts; -1 is
     * the module's unset SIM choice.
     */
    private val radio = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(-1))
    private lateinit var gateway: StubGateway
    /**
     * Kept so that the After step can destroy a service this test started; it stays null when no
     * service was started.
     */
    private var service: ServiceController<SmsService>? = null

    @Before
    fun pair() {
        // A new gateway is made for each test, because the After step stops it; making it also
        // points serverUrl at its port.
        gateway = stubGateway("token-1", "device-1")
        call { module.saveCredentials("token-1", "app-1", "device-1", it) }
    }

    @After
    fun stop() {
        service?.destroy()
        gateway.stop()
    }

    private fun startRelay(): SmsService = startRelay(module).also { service = it }.get()

    private fun status(id: String): String {
        val messages = gateway.messages()
        // The message is found by id in the gateway's copy of its messages; first throws if no
        // message has that id.
        return (0 until messages.length()).map { messages.getJSONObject(it) }.first { it.getString("id") == id }.getString("status")
    }

    /** The carrier's delivery report, whose PDU carries [status]. */
    private fun deliveryReport(params: ShadowSmsManager.TextSmsParams, status: Int) {
        // The PDU and format extras fill in the delivery intent as a carrier's report would.
        // Idling the main looper then runs the receiver before the caller polls.
        val fillIn = Intent().putExtra("pdu", statusReportPdu(status)).putExtra("format", "3gpp")
        params.deliveryIntent.send(app, Activity.RESULT_OK, fillIn)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun queuedSmsIsSentThenReportedSentAndDelivered() {
        val id = gateway.queue("+33612345678", "Bonjour")
        startRelay()
        assertTrue(SmsService.active)
        val params = radioSends(radio, "+33612345678")
        assertEquals("Bonjour", params.text)
        // radioSends has already fired the sent result, which the service must pass on to the
        // gateway as sent.
        await("sent report") { status(id) == "sent" }
        deliveryReport(params, 0x00)
        await("delivered report") { status(id) == "delivered" }
        val stats = call { module.getDailyStats(it) }.map
        // One message sent gives one sent and one attempted for the day.
        assertEquals(1, stats["sentToday"])
        assertEquals(1, stats["attemptedToday"])
        assertTrue((call { module.getLogs(it) }.value as String).contains("\"status\":\"sent\""))
    }

    @Test
    fun failedDeliveryStatusLeavesTheMessageNotDelivered() {
        val failing = gateway.queue("+33600000001", "Un")
        val delivered = gateway.queue("+33600000002", "Deux")
        startRelay()
        val first = radioSends(radio, "+33600000001")
        val second = radioSends(radio, "+33600000002")
        await("sent reports") { status(failing) == "sent" && status(delivered) == "sent" }
        // The test expects the report carrying 0x40 to leave its message at sent in both the
        // ledger and the gateway, while 0x00 moves the other message to delivered.
        deliveryReport(first, 0x40)
        deliveryReport(second, 0x00)
        await("delivered report") { status(delivered) == "delivered" }
        assertEquals("sent", SmsDeliveryLedger(app).status(failing))
        assertEquals("sent", status(failing))
    }

    @Test
    fun refusedTokenInvalidatesPairingAndStopsTheRelay() {
        // The gateway is restarted with another token, while the saved pairing still uses token-1,
        // so every device call gets 401 INVALID_DEVICE_TOKEN.
        gateway.stop()
        gateway = stubGateway("another-token", "device-1")
        val relay = startRelay()
        val prefs = app.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
        // On that refusal the service sets authInvalidated in the prefs and then stops itself.
        await("invalidation") { prefs.getBoolean("authInvalidated", false) }
        await("stop") { shadowOf(relay).isStoppedBySelf }
    }

    @Test
    fun nothingIsSentWhilePausedInQuietHoursOverTheLimitOrWithoutSim() {
        val id = gateway.queue("+33612345678", "Plus tard")
        val prefs = app.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Quiet hours run from this hour to the next one, so they cover the present time; for
        // example, 23 gives 23 to 0.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        call { module.setPaused(true, it) }
        startRelay()
        // Each block lifts the previous block and adds the next one: pause, then quiet hours, then
        // a daily limit of 3 already reached, then an absent SIM. The last block only restores the
        // SIM, after which the text must go out.
        val blocks = listOf<() -> Unit>(
            { call { module.setPaused(false, it) }; call { module.setQuietHours(true, hour, (hour + 1) % 24, it) } },
            {
                call { module.setQuietHours(false, hour, (hour + 1) % 24, it) }
                call { module.setDailyLimit(true, 3, it) }
                // Only attemptedToday reaches 3, and that is enough to block sending, so the limit
                // counts attempts.
                prefs.edit().putString("lastResetDate", today).putInt("attemptedToday", 3).commit()
            },
            { call { module.setDailyLimit(false, 3, it) }; telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT) },
            { telephony.setSimState(TelephonyManager.SIM_STATE_READY) },
        )
        for (next in blocks) {
            // Waiting a second gives the relay time to act on the current state before the test
            // checks that nothing was sent; poke then makes it take up the changed state.
            Thread.sleep(1_000)
            assertNull(radio.lastSentTextMessageParams)
            assertEquals("queued", status(id))
            next()
            SmsService.poke()
        }
        radioSends(radio, "+33612345678")
        await("sent report") { status(id) == "sent" }
    }

    @Test
    fun emptyMessageIsLoggedAndReportedAsFailed() {
        // The content is empty, so the message is expected to fail without reaching the radio.
        val id = gateway.queue("+33612345678", "")
        startRelay()
        await("failed report") { status(id) == "failed" }
        val log = JSONArray(call { module.getLogs(it) }.value as String).getJSONObject(0)
        assertEquals("failed", log.getString("status"))
        // The log entry carries the error text "Message vide", and failedToday counts it.
        assertEquals("Message vide", log.getString("error"))
        assertEquals(1, call { module.getDailyStats(it) }.map["failedToday"])
    }

    @Test
    fun lateWakeUpIsRecordedAsASuspension() {
        startRelay()
        val ledger = app.getSharedPreferences("smsv_delivery_ledger", Context.MODE_PRIVATE)
        // The test takes the appearance of last_prune in the ledger preferences as the end of the
        // relay's first round.
        await("first round") { ledger.contains("last_prune") }
        Thread.sleep(500)
        // The clock is jumped 5 minutes before poke, so the wake-up comes late. Readiness then
        // records one suspension of 4 minutes, which is less than the jump.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        SmsService.poke()
        await("suspension") { JSONObject(call { module.getReadiness(it) }.value as String).getInt("suspensions24h") == 1 }
        assertEquals(4, JSONObject(call { module.getReadiness(it) }.value as String).getInt("suspendedMinutes24h"))
    }
}
