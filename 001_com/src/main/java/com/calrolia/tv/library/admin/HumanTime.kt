package com.calrolia.tv.library.admin

import com.calrolia.tv.trakt.TraktInstant

object HumanTime {

    /**
     * Phrase [isoUtc] (a `…Z` timestamp) relative to [clock] as "today at HH:MM",
     * "yesterday at HH:MM" or "N days ago", applying the device's UTC offset *at each instant*.
     * Null when the input doesn't parse.
     *
     * Day boundaries are computed by flooring each instant's local-wall-clock millis into whole
     * local days, then subtracting those buckets, so the result counts calendar days rather
     * than 24-hour spans.
     */
    fun sentence(isoUtc: String?, clock: DeviceClock): String? {
        val at = TraktInstant.parseIso8601(isoUtc) ?: return null
        val now = clock.nowMillis()
        // Each instant gets its own offset, so a daylight-saving change between the two still
        // yields correct local days.
        val atLocal = at + clock.utcOffsetMinutes(at) * 60_000L
        val nowLocal = now + clock.utcOffsetMinutes(now) * 60_000L
        // floorDiv keeps pre-epoch local times in the right day. At 23:50 yesterday and now 00:10,
        // days is 1.
        val days = nowLocal.floorDiv(DAY_MS) - atLocal.floorDiv(DAY_MS)
        return when {
            // A future timestamp, such as one caused by clock skew, gives days <= 0 and reads as
            // "today".
            days <= 0L -> "today at ${clockTime(atLocal)}"
            days == 1L -> "yesterday at ${clockTime(atLocal)}"
            else -> "$days days ago"
        }
    }

    /** `09:05` from a local-wall-clock-millis time of day. Uses a floored modulo so a
     *  pre-epoch local time still lands on a valid HH:MM. */
    private fun clockTime(localMillis: Long): String {
        val minuteOfDay = localMillis.mod(DAY_MS) / 60_000L
        return "${(minuteOfDay / 60).toString().padStart(2, '0')}:" +
            "${(minuteOfDay % 60).toString().padStart(2, '0')}"
    }

    private const val DAY_MS = 24L * 60L * 60L * 1000L
}
