package tech.renrador.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import gateway.StubGateway
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSmsManager

/** Plays JS's part: records how a module settled its promise. */
class TestPromise : Promise {
    var value: Any? = null
    var code: String? = null
    var settled = false

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String?, message: String?) {
        this.code = code
        settled = true
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)

    /** The resolved map, as JS reads it. */
    val map: Map<String, Any?> get() = (value as WritableNativeMap).toHashMap()
}

/** The native modules by name, as React Native makes them from MainApplication's host. */
fun nativeModules(): Map<String, NativeModule> {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = ReactApplicationContext(app)
    return app.reactNativeHost.packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
}

/** Calls a module method as JS does, and returns its settled promise. */
fun call(block: (TestPromise) -> Unit): TestPromise = TestPromise().also(block).also { check(it.settled) }

/** The gateway stub that accepts [token] and [deviceId], with the app's serverUrl pointing at it. */
fun stubGateway(token: String, deviceId: String): StubGateway = StubGateway(0, token, deviceId).also {
    RuntimeEnvironment.getApplication().getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE).edit()
        .putString("serverUrl", "http://localhost:${it.port()}").commit()
}

/** JS's startService, then the host's part: the service it asked for is created and started. */
fun startRelay(module: SmsServiceModule): ServiceController<SmsService> {
    call { module.startService(it) }
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    return Robolectric.buildService(SmsService::class.java, intent).create().startCommand(0, 1)
}

/** Waits up to ten seconds for what another thread does. */
fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** A carrier's 3GPP SMS-STATUS-REPORT PDU carrying [status]. */
fun statusReportPdu(status: Int): ByteArray =
    "0006010B913316325476F85221712143000052217121430000%02X".format(status)
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** The radio's part: waits for the SMS to [to], then fires its sent result. */
fun radioSends(radio: ShadowSmsManager, to: String): ShadowSmsManager.TextSmsParams {
    await("SMS to $to") { radio.lastSentTextMessageParams?.destinationAddress == to }
    val params = radio.lastSentTextMessageParams
    radio.clearLastSentTextMessageParams()
    params.sentIntent.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, Intent())
    shadowOf(Looper.getMainLooper()).idle()
    return params
}
