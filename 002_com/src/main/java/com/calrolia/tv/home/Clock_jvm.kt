/*
 * Formats one instant into home clock text using the default locale.
 */
package com.calrolia.tv.home

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun currentClock(): ClockText {
    // Sharing one Date keeps time, marker and date consistent.
    val now = Date()
    val loc = Locale.getDefault()
    return ClockText(
        time = SimpleDateFormat("h:mm", loc).format(now),
        amPm = SimpleDateFormat("a", loc).format(now).uppercase(loc),
        date = SimpleDateFormat("EEEE, MMMM d, yyyy", loc).format(now).uppercase(loc),
    )
}
