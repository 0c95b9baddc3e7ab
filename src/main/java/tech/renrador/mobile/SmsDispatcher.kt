/*
 * Sends one SMS and waits for its asynchronous outcome. Each part gets sent and delivered
 * PendingIntents aimed at SmsResultReceiver, which writes per-part results into SmsDeliveryLedger,
 * and send polls that ledger. ledger.begin must succeed before anything is sent, so a repeated id
 * is never sent twice.
 */
package tech.renrador.mobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import kotlinx.coroutines.delay

class SmsDispatcher(private val context: Context) {

    /**
     * Sends the SMS with a sent and a delivery callback per part, recorded by
     * SmsResultReceiver in the delivery ledger, then polls the ledger once a
     * second for up to 45 seconds. Returns the ledger status, "failed" when
     * the send is rejected, or "unknown".
     */
    suspend fun send(manager: SmsManager, id: String, to: String, content: String, owner: String): String {
        val ledger = SmsDeliveryLedger(context)
        val parts = manager.divideMessage(content)
        // Throws before the ledger is touched.
        require(parts.isNotEmpty()) { "Message vide" }
        // Already begun for this id: report its recorded status instead of
        // sending again.
        if (!ledger.begin(id, parts.size, owner)) {
            return ledger.status(id) ?: "unknown"
        }
        try {
            val sentTargets = ArrayList<PendingIntent>()
            val deliveredTargets = ArrayList<PendingIntent>()
            parts.indices.forEach { part ->
                sentTargets += callback(id, part, delivered = false)
                deliveredTargets += callback(id, part, delivered = true)
            }
            // The target lists line up with parts by index; a single part uses index 0 of each.
            if (parts.size == 1) {
                manager.sendTextMessage(
                    to,
                    null,
                    content,
                    sentTargets[0],
                    deliveredTargets[0],
                )
            } else {
                manager.sendMultipartTextMessage(
                    to,
                    null,
                    parts,
                    sentTargets,
                    deliveredTargets,
                )
            }
        } catch (_: SecurityException) {
            // SecurityException and IllegalArgumentException mark the ledger failed. Any other
            // exception returns "unknown" and leaves the ledger as begun.
            ledger.mark(id, "failed")
            return "failed"
        } catch (_: IllegalArgumentException) {
            ledger.mark(id, "failed")
            return "failed"
        } catch (_: Exception) {
            return "unknown"
        }
        // At most 45 checks, one second apart. Any status other than null or "unknown" ends the
        // wait early.
        repeat(45) {
            val result = ledger.status(id) ?: "unknown"
            if (result != "unknown") {
                return result
            }
            delay(1_000)
        }
        return "unknown"
    }

    /**
     * The action embeds id, part and kind so each PendingIntent is distinct. With request code 0
     * on every call, identical actions would match an existing PendingIntent, and
     * FLAG_UPDATE_CURRENT would overwrite its extras. Delivery callbacks are mutable: the phone
     * fills in the report's "pdu" and "format", which an immutable PendingIntent would drop.
     */
    private fun callback(id: String, part: Int, delivered: Boolean): PendingIntent {
        val intent = Intent(context, SmsResultReceiver::class.java)
            .setAction("${context.packageName}.$id.$part.$delivered")
            .putExtra("messageId", id)
            .putExtra("part", part)
            .putExtra("delivered", delivered)
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            (if (delivered) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
