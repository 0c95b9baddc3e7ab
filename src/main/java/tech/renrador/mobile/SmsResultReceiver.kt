/*
 * Handles the broadcasts fired by SmsDispatcher's PendingIntents: per part, one sent result and
 * one delivery report. The result code decides success. For delivery reports, the PDU status
 * classified by DeliveryReport can turn that success into a failure, or skip recording while still
 * pending. The ledger write runs on its own thread under goAsync, which keeps the broadcast alive
 * until finish.
 */
package tech.renrador.mobile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import android.util.Log

/**
 * Receives the sent and delivery results of each SMS part and records them
 * in the SmsDeliveryLedger.
 */
class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a messageId are ignored.
        val id = intent.getStringExtra("messageId") ?: return
        val delivered = intent.getBooleanExtra("delivered", false)
        var success = resultCode == Activity.RESULT_OK
        // Only failed sends are logged here; failed delivery reports are not.
        if (!success && !delivered) {
            Log.w("SmsService", "The phone could not send SMS $id (result code $resultCode)")
        }

        // A successful delivery report is checked against the status in its PDU.
        if (delivered && success) {
            val (outcome, detail) = outcome(intent)
            Log.i("SmsService", "Delivery report for SMS $id: $outcome (status $detail)")
            when (outcome) {
                // Still pending: nothing is recorded yet.
                DeliveryReport.Outcome.PENDING -> return
                DeliveryReport.Outcome.FAILED -> success = false
                DeliveryReport.Outcome.DELIVERED -> Unit
            }
        }

        // goAsync must be called inside onReceive. The finally block releases the broadcast even
        // when recording throws.
        val pending = goAsync()
        Thread {
            try {
                SmsDeliveryLedger(context).recordPart(
                    id,
                    intent.getIntExtra("part", 0),
                    delivered,
                    success,
                )
                // Wake the service after a confirmed delivery.
                if (delivered && success) SmsService.poke()
            } catch (error: Exception) {
                Log.e("SmsResultReceiver", "Cannot persist carrier receipt", error)
            } finally {
                pending.finish()
            }
        }.start()
    }

    /**
     * Reads the outcome from the report's PDU. A missing or unreadable PDU
     * counts as DELIVERED.
     */
    private fun outcome(intent: Intent): Pair<DeliveryReport.Outcome, String> {
        val pdu = intent.getByteArrayExtra("pdu")
            ?: return DeliveryReport.Outcome.DELIVERED to "absent"
        val format = intent.getStringExtra("format")
        return try {
            // The log detail shows the status as two hex digits with the format, for example "0x20
            // 3gpp".
            val status = SmsMessage.createFromPdu(pdu, format).status
            DeliveryReport.outcome(format, status) to "0x%02x %s".format(status, format)
        } catch (_: Exception) {
            DeliveryReport.Outcome.DELIVERED to "unreadable"
        }
    }
}
