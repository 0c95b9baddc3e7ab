/*
 * Exercises the rules behind the relay without a running service. It checks how the delivery
 * ledger merges part results, reports per owner and prunes, when PairingRejection ends a pairing,
 * how SleepLog counts late wake-ups, and how DeliveryReport classes a status. The ledger reads and
 * writes the app's preferences, as the legacy test shows by seeding them.
 */
package tech.renrador.mobile

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun ledgerKeepsFinalStatesAndNeedsEveryPart() {
        val ledger = SmsDeliveryLedger(app)
        assertTrue(ledger.begin("a", 2, "app-1"))
        // A second begin for a known id returns false and leaves the two-part entry as it was.
        assertFalse(ledger.begin("a", 1, "app-1"))
        ledger.recordPart("a", 0, delivered = false, success = true)
        // One good part of two is not enough: the message stays unknown until every part has
        // reported.
        assertEquals("unknown", ledger.status("a"))
        ledger.recordPart("a", 1, delivered = false, success = true)
        assertEquals("sent", ledger.status("a"))
        // Final states only move forward: failed cannot replace sent, and once a message is
        // delivered, failed cannot replace that either.
        ledger.mark("a", "failed")
        assertEquals("sent", ledger.status("a"))
        ledger.mark("a", "delivered")
        ledger.mark("a", "failed")
        assertEquals("delivered", ledger.status("a"))

        ledger.begin("b", 2, "app-1")
        ledger.recordPart("b", 0, delivered = false, success = false)
        ledger.recordPart("b", 1, delivered = false, success = true)
        // A mix of failed and sent parts stays unknown; the message counts as failed only when
        // both parts fail.
        assertEquals("unknown", ledger.status("b"))
        ledger.begin("c", 2, "app-1")
        ledger.recordPart("c", 0, delivered = false, success = false)
        ledger.recordPart("c", 1, delivered = false, success = false)
        assertEquals("failed", ledger.status("c"))
    }

    @Test
    fun ledgerReportsByOwnerUntilAcknowledged() {
        val ledger = SmsDeliveryLedger(app)
        ledger.begin("mine", 1, "app-1")
        ledger.begin("theirs", 1, "app-2")
        // Only entries owned by app-1 are reported, and a fresh entry is reported as unknown.
        assertEquals(listOf("mine" to "unknown"), ledger.reports("app-1"))
        ledger.mark("mine", "sent")
        // An acknowledgement for a status that is no longer current removes nothing, so the newer
        // sent status is still reported; acknowledging the current one empties the list.
        ledger.acknowledge("mine", "unknown")
        assertEquals(listOf("mine" to "sent"), ledger.reports("app-1"))
        ledger.acknowledge("mine", "sent")
        assertEquals(emptyList<Pair<String, String>>(), ledger.reports("app-1"))
    }

    @Test
    fun ledgerMigratesLegacyEntriesAndPrunesOldFinalOnes() {
        // Set 31 days back, old enough for prune to drop a final entry, while the open entry of
        // the same age must survive.
        val old = System.currentTimeMillis() - 31L * 86_400_000L
        // Entries stored under "entries" as a JSON object keyed by message id, which the ledger
        // still reads when it is created.
        val legacy = JSONObject()
            .put("old", JSONObject().put("status", "delivered").put("owner", "app-1").put("updatedAt", old))
            .put("open", JSONObject().put("status", "unknown").put("owner", "app-1").put("updatedAt", old))
        app.getSharedPreferences("smsv_delivery_ledger", Context.MODE_PRIVATE).edit()
            .putString("entries", legacy.toString()).commit()
        val ledger = SmsDeliveryLedger(app)
        assertEquals("delivered", ledger.status("old"))
        ledger.prune()
        assertNull(ledger.status("old"))
        assertEquals("unknown", ledger.status("open"))
    }

    @Test
    fun pairingRefusalNeedsSpacedConfirmations() {
        val rejection = PairingRejection()
        // Refusals at 0, 10 and 20 seconds do not end the pairing, but the one at 40 seconds does,
        // so refusals must be spread over time.
        assertFalse(rejection.refused(0))
        assertFalse(rejection.refused(10_000))
        assertFalse(rejection.refused(20_000))
        assertTrue(rejection.refused(40_000))
        // An accepted answer resets the count, so the next refusal starts over.
        rejection.accepted()
        assertFalse(rejection.refused(60_000))

        val revoked = """{"success": false, "code": "DEVICE_TOKEN_REVOKED"}"""
        // The revocation code is explicit only with 401 and is not a final refusal; in SmsService
        // an explicit refusal ends the pairing at once, while a final one needs confirmation
        // first.
        assertTrue(PairingRejection.isExplicit(401, revoked))
        assertFalse(PairingRejection.isExplicit(404, revoked))
        assertFalse(PairingRejection.isFinalRefusal(401, revoked))
        assertTrue(PairingRejection.isFinalRefusal(404, """{"success":false,"code":"DEVICE_NOT_FOUND"}"""))
        // The 429 and 408 answers here are not taken as final refusals.
        assertFalse(PairingRejection.isFinalRefusal(429, """{"success":false}"""))
        assertFalse(PairingRejection.isFinalRefusal(408, """{"success":false}"""))
    }

    @Test
    fun sleepLogCountsLateWakeUpsOfTheLastDay() {
        // An overrun of 50 seconds on a 300-second wait counts as nothing, while an overrun of 90
        // seconds counts in full.
        assertEquals(0L, SleepLog.lost(300_000, 350_000))
        assertEquals(90_000L, SleepLog.lost(300_000, 390_000))
        var stored: String? = null
        // Sixty 10 ms losses one second apart: the summary at 60 s holds only 50 of them, 500 ms
        // in all.
        for (at in 1L..60L) stored = SleepLog.append(stored, at * 1_000, 10)
        assertEquals(50 to 500L, SleepLog.summary(stored, 60_000))
        val day = 24L * 60 * 60 * 1_000
        // The stored entry at 1 s is more than a day older than the summary time of a day plus 2
        // s, so only the new 7 ms loss remains.
        assertEquals(1 to 7L, SleepLog.summary(SleepLog.append("1000:5", day + 2_000, 7), day + 2_000))
    }

    @Test
    fun deliveryReportClassesFollowTheStatus() {
        assertEquals(DeliveryReport.Outcome.DELIVERED, DeliveryReport.outcome("3gpp", 0x00))
        // Status 0x40 is failed in 3gpp but delivered in 3gpp2, so the format decides how a status
        // is read.
        assertEquals(DeliveryReport.Outcome.PENDING, DeliveryReport.outcome("3gpp", 0x25))
        assertEquals(DeliveryReport.Outcome.FAILED, DeliveryReport.outcome("3gpp", 0x40))
        assertEquals(DeliveryReport.Outcome.DELIVERED, DeliveryReport.outcome("3gpp2", 0x40))
    }
}
