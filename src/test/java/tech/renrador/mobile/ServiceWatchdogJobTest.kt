/*
 * Checks ServiceWatchdogJob both through the JS module and directly. Ensuring the service
 * schedules one job, and stopping the service cancels it. The job starts SmsService only once
 * credentials are saved. A start that the system refuses ends in a notification to the user.
 */
package tech.renrador.mobile

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ContextWrapper
import android.content.Intent
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceWatchdogJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = nativeModules()["SmsServiceModule"] as SmsServiceModule
    private val scheduler = app.getSystemService(JobScheduler::class.java)

    @Test
    fun ensureServiceRunningSchedulesOneJobAndStopServiceCancelsIt() {
        // Without saved credentials the answer is false, and a second call still leaves a single
        // pending job.
        assertEquals(false, call { module.ensureServiceRunning(it) }.value)
        call { module.ensureServiceRunning(it) }
        assertTrue(ServiceWatchdogJob.isScheduled(app))
        assertEquals(1, scheduler.allPendingJobs.size)
        call { module.stopService(it) }
        assertFalse(ServiceWatchdogJob.isScheduled(app))
    }

    @Test
    fun jobStartsTheRelayOnlyWhenPaired() {
        val job = Robolectric.buildService(ServiceWatchdogJob::class.java).create().get()
        // onStartJob answers false and starts nothing while the device is not paired.
        assertFalse(job.onStartJob(null))
        assertNull(shadowOf(app).nextStartedService)
        call { module.saveCredentials("token-1", "app-1", "device-1", it) }
        job.onStartJob(null)
        assertEquals(ComponentName(app, SmsService::class.java), shadowOf(app).nextStartedService.component)
    }

    @Test
    fun refusedRestartNotifiesTheUser() {
        CredentialStore(app).save(DeviceCredentials("token-1", "app-1", "device-1"))
        // A context whose foreground start throws, as the system does for starts from the
        // background; every other call goes to the app, so the notification lands in the app's
        // NotificationManager.
        val background = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?): ComponentName =
                throw IllegalStateException("not allowed from the background")
        }
        assertFalse(ServiceWatchdogJob.ensureRunning(background))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("SMSV s'est arrêté", shadowOf(notification).contentTitle)
    }
}
