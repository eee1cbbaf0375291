package com.calrolia.tv.data

/**
 * The per-play starvation policy, a pure state machine, one instance per
 * play: `onStall` and `onDelivery` feed it; it answers with at most one
 * [StepDown] until it is re-armed.
 */
class StarvationRule(
    private val capBps: Long?,
    private val deliveryCounts: Boolean,
    /**
     * The bitrate of a direct-play source, when there is one. The step-down
     * never goes above the next rung below it. Null when there is no such
     * source.
     */
    private val directPlaySourceBps: Long? = null,
) {
    private val stalls = ArrayDeque<Long>()
    private var lastSeekAtMs: Long? = null
    /**
     * The (bytes, transferMs) pairs of the last DELIVERY_WINDOW accepted transfers.
     */
    private val recent = ArrayDeque<Pair<Long, Long>>()
    private var decided: StepDown? = null
    // Re-arming clears the decision and holds the rule quiet until this time.
    // The number of re-arms is bounded by MAX_REARMS.
    private var quietUntilMs: Long = Long.MIN_VALUE
    private var rearms = 0

    /** The latched decision once a rule fires. Null while nothing has fired. */
    fun getDecision(): StepDown? = decided

    /** Records a seek, so that a stall right after it does not judge the link. */
    fun onSeek(atMs: Long) { lastSeekAtMs = atMs }

    /**
     * One stall. Two stalls inside [REBUFFER_WINDOW_MS], outside a seek's
     * grace period, step down to the lower of the next rung below the cap
     * and the rung the slower of the window and latest delivery readings
     * fits.
     */
    fun onStall(atMs: Long): StepDown? {
        val cap = capBps ?: return null
        // The initial Long.MIN_VALUE means no quiet period before the first re-arm.
        if (decided != null || atMs < quietUntilMs) return null
        val seek = lastSeekAtMs
        // Only a stall 0 to SEEK_GRACE_MS after the seek is excused; a stall timestamped before
        // the seek still counts.
        if (seek != null && atMs - seek in 0..SEEK_GRACE_MS) return null
        // Stalls exactly REBUFFER_WINDOW_MS apart still pair up; only older ones are dropped.
        while (stalls.isNotEmpty() && atMs - stalls.first() > REBUFFER_WINDOW_MS) {
            stalls.removeFirst()
        }
        stalls.addLast(atMs)
        if (stalls.size < 2) return null
        val fallback = nextRung(cap) ?: return null
        // Either reading may be null: the window reading until it is full, and both when no
        // transfer was recorded. With neither, the step-down is just the next rung.
        val reading = listOfNotNull(windowReading(), latestRate()).minOrNull()
        val measured = reading?.let { RemoteRungs.fromThroughput(it) }
        return latch(StepDown(lowerOf(fallback, measured), Reason.STALLED_TWICE, reading))
    }

    /**
     * One completed transfer. It only counts when this rule counts delivery
     * and [wanted] is set; small and zero-duration samples are ignored. When
     * the window's reading falls under [DELIVERY_PERCENT] of the cap, the
     * rule steps down.
     */
    fun onDelivery(bytes: Long, transferMs: Long, wanted: Boolean = true, atMs: Long? = null): StepDown? {
        val cap = capBps ?: return null
        if (decided != null || !deliveryCounts || !wanted) return null
        if (atMs != null && atMs < quietUntilMs) return null
        // Rejecting a zero duration also keeps the rate divisions free of a zero divisor.
        if (bytes < MIN_SAMPLE_BYTES || transferMs <= 0) return null
        recent.addLast(bytes to transferMs)
        while (recent.size > DELIVERY_WINDOW) recent.removeFirst()
        val rate = windowReading() ?: return null
        // Integer form of rate < cap × 1.2, so the rule fires even while delivery runs above the
        // cap. A cap of 4_000_000 fires below 4_800_000 b/s.
        if (rate * 100 >= cap * DELIVERY_PERCENT) return null
        val fallback = nextRung(cap) ?: return null
        return latch(StepDown(lowerOf(fallback, RemoteRungs.fromThroughput(rate)), Reason.SLOW_DELIVERY, rate))
    }

    /**
     * Lets the rule decide again. False once the re-arm budget is spent.
     * [atMs] starts the quiet period.
     */
    fun rearm(atMs: Long): Boolean {
        if (rearms >= MAX_REARMS) return false
        rearms++
        decided = null
        // Readings taken before the re-arm never count toward the next decision.
        stalls.clear()
        recent.clear()
        quietUntilMs = atMs + REARM_BACKOFF_MS
        return true
    }

    /**
     * The rung to step down to: the next rung below the cap, and, with a
     * direct-play source ([directPlaySourceBps] set), no higher than the next
     * rung below that source. Null when there is no lower rung.
     */
    private fun nextRung(cap: Long): Long? {
        val below = RemoteRungs.nextDown(cap) ?: return null
        val source = directPlaySourceBps
        if (source == null || source <= 0) return below
        // A source with no rung below it blocks the step-down entirely, even when the cap has one.
        val floor = RemoteRungs.nextDown(source) ?: return null
        return minOf(below, floor)
    }

    // The median per-transfer rate, once the window is full and holds enough bytes.
    private fun windowReading(): Long? =
        if (recent.size >= DELIVERY_WINDOW && recent.sumOf { it.first } >= MIN_DELIVERY_BYTES) medianRate()
        else null

    // Median of the per-transfer rates in bits per second; an even count
    // averages the two middle rates.
    private fun medianRate(): Long? {
        if (recent.isEmpty()) return null
        val rates = recent.map { (bytes, ms) ->
            bytes * 8 * 1000 / ms
        }.sorted()
        val mid = rates.size / 2
        // A full window holds DELIVERY_WINDOW = 3 transfers, so calls from windowReading always
        // take the odd branch.
        return if (rates.size % 2 == 1) rates[mid] else (rates[mid - 1] + rates[mid]) / 2
    }

    // Rate of the newest transfer alone, in bits per second.
    private fun latestRate(): Long? = recent.lastOrNull()?.let { (bytes, ms) ->
        bytes * 8 * 1000 / ms
    }

    // The measurement can only lower the rung.
    private fun lowerOf(nextRung: Long, measured: Long?): Long =
        if (measured != null && measured < nextRung) measured else nextRung

    /**
     * Once latched, onStall and onDelivery return null until rearm.
     */
    private fun latch(step: StepDown): StepDown {
        decided = step
        return step
    }

    enum class Reason { STALLED_TWICE, SLOW_DELIVERY }

    data class StepDown(val toCapBps: Long, val reason: Reason, val deliveryBps: Long? = null)

    companion object {
        // Two stalls within this window trigger a step-down.
        const val REBUFFER_WINDOW_MS = 120_000L
        // Quiet period after a re-arm.
        const val REARM_BACKOFF_MS = 30_000L
        // Upper bound on re-arms per play.
        const val MAX_REARMS = 2
        // A stall this soon after a seek is the seek's own.
        const val SEEK_GRACE_MS = 3_000L
        // A delivery under this share of the cap is a link that cannot hold it.
        const val DELIVERY_PERCENT = 120L
        const val MIN_DELIVERY_SAMPLES = 3
        // The sliding window of transfers the delivery reading is taken over.
        const val DELIVERY_WINDOW = MIN_DELIVERY_SAMPLES
        /**
         * Three samples can each pass MIN_SAMPLE_BYTES (192 KiB in all) and still fall short of
         * this 512 KiB total.
         */
        const val MIN_DELIVERY_BYTES = 512 * 1024L
        // Smaller transfers are not used as readings.
        const val MIN_SAMPLE_BYTES = 64 * 1024L
    }
}
