package com.calrolia.tv.setup.pchost

/**
 * What was read from the power settings, as a reading the wizard can show.
 *
 * [secondsOnMains] is null when the answer is not known.
 */
data class SleepReading(val secondsOnMains: Int?) {
    /** True when a sleep time above zero is set. */
    val armed: Boolean get() = (secondsOnMains ?: 0) > 0

    /** The reading in whole minutes, rounded up. */
    val minutes: Int? get() = secondsOnMains?.takeIf { it > 0 }?.let { (it + 59) / 60 }
}
