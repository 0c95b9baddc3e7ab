package tech.renrador.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit

/**
 * Chien de garde du service d'envoi.
 *
 * Ce chien de garde (un JobScheduler persistant, via `setPersisted`) tourne
 * régulièrement et relance le service ([SmsService]) si besoin.
 *
 * Si le démarrage est refusé, on notifie l'utilisateur pour qu'il rouvre
 * l'application.
 */
class ServiceWatchdogJob : JobService() {
  override fun onStartJob(params: JobParameters?): Boolean {
    ensureRunning(applicationContext)
    // Returning false tells JobScheduler the work is already finished, so jobFinished() is never
    // expected.
    return false // travail terminé de façon synchrone.
  }

  // rien à replanifier : le travail est synchrone.
  override fun onStopJob(params: JobParameters?): Boolean = false

  companion object {
    private const val JOB_ID = 4401
    private const val TAG = "ServiceWatchdog"

    // ---- notification quand le relais ne peut pas repartir ----

    // Identifiants volontairement fixes : une nouvelle notification remplace
    // l'ancienne au lieu d'empiler des bannières dans le tiroir.
    private const val RESTART_CHANNEL_ID = "smsv_restart_channel"
    private const val RESTART_NOTIFICATION_ID = 3

    /**
     * Planifie le chien de garde périodique. Idempotent : sans danger à appeler à
     * chaque lancement de l'application.
     */
    fun schedule(context: Context) {
      try {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        // déjà planifié ? on ne recrée pas (évite de réinitialiser l'horloge de la période).
        if (isScheduled(context)) return

        // The fixed JOB_ID makes every call target the same job. The isScheduled() check above
        // keeps a later call from restarting the 15-minute period.
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, ServiceWatchdogJob::class.java))
          .setPeriodic(TimeUnit.MINUTES.toMillis(15)) // période minimale imposée par Android
          .setPersisted(true) // survit aux redémarrages du téléphone
          .setRequiresCharging(false)
          .build()
        scheduler.schedule(job)
      } catch (e: Exception) {
        Log.w(TAG, "Chien de garde non planifié", e)
      }
    }

    /** Annule le chien de garde. */
    fun cancel(context: Context) {
      try {
        context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
      } catch (e: Exception) {
        // ignoré : nettoyage best-effort
      }
    }

    /** Vrai si le chien de garde est déjà planifié. */
    fun isScheduled(context: Context): Boolean {
      return try {
        // Any failure counts as "not scheduled", so schedule() will then try again.
        context.getSystemService(JobScheduler::class.java)?.getPendingJob(JOB_ID) != null
      } catch (e: Exception) {
        false
      }
    }

    /**
     * Relance le service s'il ne tourne plus, mais seulement si une passerelle est
     * appairée (sinon il n'y a rien à servir). Restitue « vrai » si le service tourne
     * (ou a été relancé), « faux » sinon.
     */
    fun ensureRunning(context: Context): Boolean {
      // When the service is already active, the credentials are not checked at all.
      if (SmsService.active) return true
      try {
        // pas d'identifiant enregistré = pas de passerelle appairée : on ne relance rien.
        CredentialStore(context).load() ?: return false
      } catch (e: Exception) {
        // A failing credential load is handled like "no paired gateway": nothing restarts and no
        // notification is shown.
        return false
      }
      return try {
        SmsService.start(context)
        true
      } catch (e: Exception) {
        // la relance refusée depuis l'arrière-plan serait un échec silencieux :
        // on le signale à l'utilisateur.
        Log.w(TAG, "Relance en arrière-plan refusée", e)
        notifyRestartNeeded(context)
        false
      }
    }

    /**
     * Notifie l'utilisateur que l'envoi s'est arrêté et qu'il doit rouvrir
     * l'application. Le canal de notification est créé ici avant l'envoi.
     */
    private fun notifyRestartNeeded(context: Context) {
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      // Channels only exist from API 26 (O). Creating one whose id already exists does not reset
      // its importance.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
          NotificationChannel(
            RESTART_CHANNEL_ID,
            "Relance SMSV",
            NotificationManager.IMPORTANCE_HIGH
          ).apply { description = "Le relais SMS s'est arrêté et doit être relancé" }
        )
      }
      // le geste proposé est « ouvrir l'application ».
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
      // Request code 1 plus FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
      // FLAG_IMMUTABLE is required from API 31.
      val pending = PendingIntent.getActivity(
        context, 1, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val notification = NotificationCompat.Builder(context, RESTART_CHANNEL_ID)
        .setContentTitle("SMSV s'est arrêté")
        .setContentText("Touchez pour relancer le relais SMS")
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build()
      try {
        manager.notify(RESTART_NOTIFICATION_ID, notification)
      } catch (e: SecurityException) {
        // notification refusée au niveau système : rien d'autre à faire.
        Log.w(TAG, "Notification de relance refusée", e)
      }
    }
  }
}
