/*
 * Lists the away playback quality levels, each with a wire string for storage and an optional
 * fixed bitrate cap; AUTO has no fixed cap.
 */
package com.calrolia.tv.data

enum class AwayQuality(val wire: String, val fixedCapBps: Long?) {
    AUTO("auto", null),
    DATA_SAVER("data_saver", 1_500_000L),
    STANDARD("standard", 4_000_000L),
    BEST("best", 7_000_000L);

    companion object {
        val DEFAULT = AUTO
        val LADDER = listOf(AUTO, DATA_SAVER, STANDARD, BEST)

        /**
         * A null or unrecognised wire string falls back to AUTO.
         */
        fun fromWire(raw: String?): AwayQuality =
            entries.firstOrNull { it.wire == raw } ?: DEFAULT

        /**
         * Steps through LADDER and wraps around: BEST at index 3 gives (3 + 1) % 4 = 0, which is
         * AUTO.
         */
        fun next(current: AwayQuality): AwayQuality =
            LADDER[(LADDER.indexOf(current) + 1) % LADDER.size]
    }
}
