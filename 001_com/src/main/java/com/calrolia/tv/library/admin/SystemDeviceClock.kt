package com.calrolia.tv.library.admin

import java.util.TimeZone

/**
 * A [DeviceClock] that reads the device's clock and the device's time zone.
 */
internal object SystemDeviceClock : DeviceClock {
    /**
     * This is wall-clock time, so it jumps when the device's clock is set.
     */
    override fun nowMillis(): Long = System.currentTimeMillis()

    /**
     * Gives whole minutes east of UTC. At +05:30, getOffset returns 19,800,000 ms, which becomes
     * 330.
     */
    override fun utcOffsetMinutes(atMillis: Long): Int {
        val zone = TimeZone.getDefault()
        // Offsets move at DST, so ask about the given instant rather than now.
        return zone.getOffset(atMillis) / 60_000
    }
}
