/*
 * Keeps a bounded history of late wake-ups in the preferences string "suspensions" and reports
 * their count and lost time over the last 24 hours. The pure functions do the string work; record
 * and summary(Context) only load and save it using the current clock.
 */
package tech.renrador.mobile

import android.content.Context

/**
 * Records suspensions: wake-ups that came later than requested by more than
 * TOLERANCE_MS. Entries are stored as "at:lost" pairs, at most KEEP of them,
 * and summarised over the last 24 hours.
 */
object SleepLog {

    // Delays up to this much longer than requested are not counted.
    const val TOLERANCE_MS: Long = 60_000

    private const val WINDOW_MS: Long = 24 * 60 * 60 * 1_000
    private const val KEEP: Int = 50

    private const val KEY = "suspensions"

    /** Time waited beyond what was asked, or 0 when within tolerance. */
    fun lost(askedMs: Long, actualMs: Long): Long {
        val reallyLost = actualMs - askedMs
        // Example: asked 300,000 ms, woke after 390,000 ms; the 90,000 ms excess is returned
        // whole. Waking after 350,000 ms returns 0.
        return if (reallyLost > TOLERANCE_MS) reallyLost else 0
    }

    /**
     * Appending to 50 entries drops the oldest.
     */
    fun append(stored: String?, atMs: Long, lostMs: Long): String =
        parse(stored)
            .plus(atMs to lostMs)
            .takeLast(KEEP)
            .joinToString(",") { "${it.first}:${it.second}" }

    fun summary(stored: String?, nowMs: Long): Pair<Int, Long> {
        // Entries stamped in the future are excluded.
        val inWindow = parse(stored).filter { it.first > nowMs - WINDOW_MS && it.first <= nowMs }
        return inWindow.size to inWindow.sumOf { it.second }
    }

    fun record(context: Context, lostMs: Long) {
        val prefs = context.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString(
            KEY,
            append(prefs.getString(KEY, null), System.currentTimeMillis(), lostMs),
        ).apply()
    }

    fun summary(context: Context): Pair<Int, Long> {
        val prefs = context.getSharedPreferences("smsv_prefs", Context.MODE_PRIVATE)
        return summary(prefs.getString(KEY, null), System.currentTimeMillis())
    }

    private fun parse(stored: String?): List<Pair<Long, Long>> =
        (stored ?: "").split(",").mapNotNull {
            val parts = it.split(":")
            val at = parts.getOrNull(0)?.toLongOrNull()
            val lost = parts.getOrNull(1)?.toLongOrNull()
            // Malformed pieces, a null store and zero losses are dropped, so an entry appended
            // with 0 never reaches a summary.
            if (at != null && lost != null && lost > 0) at to lost else null
        }
}
