/*
 * Plays the radio's sent and delivery results into SmsResultReceiver and checks the ledger status
 * each one leaves. A failed send becomes failed, a delivery report with status 0x00 becomes
 * delivered, and one with 0x20 leaves the message unknown.
 */
package tech.renrador.mobile

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsResultReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ledger = SmsDeliveryLedger(app)

    /** The radio firing a result for part 0 of [id], with the report's PDU where there is one. */
    private fun radio(id: String, delivered: Boolean, result: Int, status: Int? = null) {
        // The action carries both id and kind, so each PendingIntent stays distinct; extras alone
        // do not tell two of them apart, and all of them use request code 0.
        val intent = Intent(app, SmsResultReceiver::class.java).setAction("$id.$delivered")
            .putExtra("messageId", id).putExtra("part", 0).putExtra("delivered", delivered)
        val fillIn = Intent()
        if (status != null) fillIn.putExtra("pdu", statusReportPdu(status)).putExtra("format", "3gpp")
        // FLAG_MUTABLE lets the fill-in intent add the PDU and format when the broadcast is sent.
        PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_MUTABLE).send(app, result, fillIn)
        // Delivers the queued broadcast; the test still awaits the ledger, since the receiver's
        // work may finish later.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun carrierResultsAreRecordedInTheLedger() {
        listOf("failed-send", "pending", "delivered").forEach { ledger.begin(it, 1, "app-1") }
        radio("failed-send", delivered = false, result = SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        await("failed send") { ledger.status("failed-send") == "failed" }
        radio("pending", delivered = true, result = Activity.RESULT_OK, status = 0x20)
        radio("delivered", delivered = true, result = Activity.RESULT_OK, status = 0x00)
        await("delivery") { ledger.status("delivered") == "delivered" }
        // Checked only after the await, by which time the pending report, sent earlier, is
        // expected to have been handled.
        assertEquals("unknown", ledger.status("pending"))
    }
}
