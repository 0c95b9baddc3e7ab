/*
 * Maps a delivery report's format and status code to an outcome; SmsResultReceiver supplies the
 * status it reads from the report's PDU.
 */
package tech.renrador.mobile

/**
 * Classifies the status carried by a carrier delivery report.
 *
 * Only 3GPP status codes are interpreted; any other format counts as
 * DELIVERED.
 */
object DeliveryReport {
    enum class Outcome { DELIVERED, PENDING, FAILED }

    fun outcome(format: String?, status: Int): Outcome {
        // Status codes of other formats are not interpreted.
        if (format != "3gpp") return Outcome.DELIVERED
        // Example: 0x25 gives PENDING, 0x40 gives FAILED, and so does a negative status.
        return when (status) {
            in 0x00..0x1F -> Outcome.DELIVERED
            in 0x20..0x3F -> Outcome.PENDING
            else -> Outcome.FAILED
        }
    }
}
