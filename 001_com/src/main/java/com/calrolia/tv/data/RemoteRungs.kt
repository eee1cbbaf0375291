package com.calrolia.tv.data

/**
 * The ladder of remote bitrate caps and the map from a measured throughput
 * onto a rung. The Mbps text a rung shows is derived from its bitrate
 * ([label]), never the other way.
 */
object RemoteRungs {
    /** The top of the ladder. */
    const val BEST_BPS = 7_000_000L

    /** The standard remote cap. */
    const val STANDARD_BPS = 4_000_000L

    /** The middle cap. */
    const val MIDDLE_BPS = 2_500_000L

    /** The data-saving cap. */
    const val DATA_SAVER_BPS = 1_500_000L

    /** The last rung; nothing snaps below it. */
    const val FLOOR_BPS = 1_000_000L

    /** Descending, best first. */
    val LADDER: List<Long> = listOf(BEST_BPS, STANDARD_BPS, MIDDLE_BPS, DATA_SAVER_BPS, FLOOR_BPS)

    /** The cap used before any measurement exists. */
    const val COLD_START_BPS = STANDARD_BPS

    /** Share of the measured throughput a cap may use (×70/100), leaving
     *  headroom below what was measured. */
    const val HEADROOM_PERCENT = 70L

    /** Snap an arbitrary cap DOWN onto the ladder. Anything below the floor
     *  clamps to it. */
    fun snapDown(bps: Long): Long = LADDER.firstOrNull { it <= bps } ?: FLOOR_BPS

    /** A measured throughput scaled by [HEADROOM_PERCENT], then snapped
     *  down onto the ladder. Negative measurements count as zero. */
    fun fromThroughput(measuredBps: Long): Long =
        snapDown((measuredBps.coerceAtLeast(0L) * HEADROOM_PERCENT) / 100)

    /** The rung below [capBps] on the ladder, or null at the floor. */
    fun nextDown(capBps: Long): Long? = LADDER.firstOrNull { it < capBps }

    /** A derived descriptor with at most one decimal — "about 7 Mbps",
     *  "about 2.5 Mbps". */
    fun label(capBps: Long): String {
        // Adding 50_000 rounds half up to the nearest 100 kbps. 2_500_000 gives 25 tenths, "about
        // 2.5 Mbps"; 6_960_000 gives 70, "about 7 Mbps".
        val tenths = (capBps + 50_000) / 100_000 // nearest 0.1 Mbps
        val whole = tenths / 10
        val frac = tenths % 10
        // A zero tenths digit is dropped, so whole values show no ".0".
        return if (frac == 0L) "about $whole Mbps" else "about $whole.$frac Mbps"
    }
}
