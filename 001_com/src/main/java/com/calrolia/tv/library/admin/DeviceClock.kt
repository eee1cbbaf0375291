package com.calrolia.tv.library.admin

/**
 * The contract the schedule needs from the device: what time it is, and the
 * wall clock's own offset at an instant.
 */
interface DeviceClock {
    /** The current instant, epoch milliseconds. */
    fun nowMillis(): Long

    /** The local wall clock's UTC offset at [atMillis], in minutes. */
    fun utcOffsetMinutes(atMillis: Long): Int
}
