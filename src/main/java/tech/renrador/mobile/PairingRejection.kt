/*
 * Decides when a server refusal of the device's pairing should be believed. The companion
 * classifies a single HTTP response, and an instance counts refusals over time. Methods are
 * synchronized, so one instance can be shared across threads.
 */
package tech.renrador.mobile

/**
 * Confirms a pairing refusal before acting on it: refused() only reports true
 * once enough refusals, spaced at least minSpacingMs apart, have been counted.
 * An accepted request resets the count.
 */
class PairingRejection(
    private val confirmations: Int = 3,
    private val minSpacingMs: Long = 20_000,
) {
    private var count = 0
    private var lastCounted = 0L

    @Synchronized
    fun accepted() {
        count = 0
    }

    @Synchronized
    fun refused(now: Long): Boolean {
        // The first refusal always counts; later ones count only after minSpacingMs. With the
        // defaults, refusals at 0, 10, 20 and 40 s count at 0, 20 and 40 s, so the call at 40 s
        // returns true. It keeps returning true until accepted().
        if (count == 0 || now - lastCounted >= minSpacingMs) {
            count++
            lastCounted = now
        }
        return count >= confirmations
    }

    companion object {
        // Matched with a regex so that key order and whitespace in the body
        // do not matter.
        private val TOKEN_REFUSED =
            Regex("\"code\"\\s*:\\s*\"(DEVICE_TOKEN_REVOKED|INVALID_DEVICE_TOKEN)\"")

        /**
         * Any "success": false anywhere in the body counts.
         */
        private val API_ERROR = Regex("\"success\"\\s*:\\s*false")

        /**
         * True only for a 401 or 403 whose body names the device token as
         * revoked or invalid.
         */
        fun isExplicit(status: Int, body: String?): Boolean =
            (status == 401 || status == 403) && body != null &&
                TOKEN_REFUSED.containsMatchIn(body)

        /**
         * A 4xx other than 408 or 429 whose body carries an API error, and
         * which is not an explicit token refusal.
         */
        fun isFinalRefusal(status: Int, body: String?): Boolean =
            status in 400..499 && status != 408 && status != 429 && body != null &&
                API_ERROR.containsMatchIn(body) && !isExplicit(status, body)
    }
}
