/*
 * Checks WakePushService under Robolectric. After register, no push token is stored until
 * onNewToken hands one in, and token reads it back. Once credentials are saved through
 * CredentialStore, an incoming push message, even an empty one, makes the service start
 * SmsService.
 */
package tech.renrador.mobile

import android.content.ComponentName
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WakePushServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newTokenIsKeptAndAPushStartsThePairedRelay() {
        val push = Robolectric.buildService(WakePushService::class.java).create().get()
        WakePushService.register(app)
        assertNull(WakePushService.token(app))
        push.onNewToken("push-1")
        assertEquals("push-1", WakePushService.token(app))
        // Credentials are saved only after the token checks, so that the push below finds the
        // relay paired.
        CredentialStore(app).save(DeviceCredentials("token-1", "app-1", "device-1"))
        push.onMessageReceived(RemoteMessage(Bundle()))
        assertEquals(ComponentName(app, SmsService::class.java), shadowOf(app).nextStartedService.component)
    }
}
