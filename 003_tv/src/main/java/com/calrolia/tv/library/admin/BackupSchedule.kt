package com.calrolia.tv.library.admin

// The backup schedule's knobs: the window inside which a copy is made and how
// many copies are kept, the values the controls step through, and the checks
// that decide whether a value may be sent.
object BackupSchedule {

    const val DAY_MINUTES = 24 * 60

    // The step the hour button walks, in minutes.
    const val HOUR_STEP = 60

    // The step the minute button walks: a quarter-hour.
    const val MINUTE_STEP = 15

    // The range of kept copies that may be sent.
    const val MIN_KEEP = 1
    const val MAX_KEEP = 365

    // The lengths of history the keep control steps through.
    val KEEP_LADDER: List<Int> =
        listOf(1, 2, 3, 5, 7, 14, 30, 60, 90, 180, 365)

    // Defaults: 01:00..06:00, and a week of history.
    const val DEFAULT_WINDOW = "01:00-06:00"
    const val DEFAULT_KEEP = 7

    // --- the window ------------------------------------------------------

    // A window between two minutes of the day, as minutes since midnight. A
    // window whose end sits earlier than its start (22:00-03:00) crosses
    // midnight; start == end is not sendable.
    data class Window(
        val startMinutes: Int,
        val endMinutes: Int,
    ) {
        val crossesMidnight: Boolean get() = endMinutes < startMinutes

        val sendable: Boolean get() = startMinutes != endMinutes

        // Length in minutes, wrapping midnight.
        val lengthMinutes: Int
            get() =
                if (crossesMidnight) (DAY_MINUTES - startMinutes) + endMinutes
                else endMinutes - startMinutes

        val start: String get() = clock(startMinutes)

        val end: String get() = clock(endMinutes)

        // Wire form, "HH:MM-HH:MM".
        val wire: String get() = "$start-$end"

        fun stepStartHour(): Window = copy(startMinutes = stepHour(startMinutes))

        fun stepStartMinute(): Window = copy(startMinutes = stepMinute(startMinutes))

        fun stepEndHour(): Window = copy(endMinutes = stepHour(endMinutes))

        fun stepEndMinute(): Window = copy(endMinutes = stepMinute(endMinutes))
    }

    // Parses "05:00-08:00". Anything that is not two HH:MM times joined by a
    // single '-' gives null.
    fun parse(text: String?): Window? {
        // Each part is trimmed again by clockMinutes, so "05:00 - 08:00" is accepted. A third '-'
        // gives three parts and null.
        val parts = text?.trim()?.split('-') ?: return null
        if (parts.size != 2) return null
        val start = clockMinutes(parts[0]) ?: return null
        val end = clockMinutes(parts[1]) ?: return null
        return Window(start, end)
    }

    fun parseOrDefault(text: String?): Window =
        parse(text) ?: parse(DEFAULT_WINDOW)!!

    fun clock(minutes: Int): String {
        // The second modulo pulls negatives into the day too, so clock(-60) gives "23:00" and
        // clock(1500) gives "01:00".
        val m = (minutes % DAY_MINUTES + DAY_MINUTES) % DAY_MINUTES
        val h = m / 60
        val mm = m % 60
        fun two(n: Int) = if (n < 10) "0$n" else "$n"
        return "${two(h)}:${two(mm)}"
    }

    // Strictly HH:MM, 0-23/0-59; anything else gives null.
    fun clockMinutes(text: String?): Int? {
        val s = text?.trim() ?: return null
        // Hours must have two digits, so "1:00" is rejected.
        if (s.length != 5 || s[2] != ':') return null
        val h = s.substring(0, 2).toIntOrNull() ?: return null
        val m = s.substring(3, 5).toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    // The hour button: +HOUR_STEP minutes, wrapping through the day and
    // keeping the minutes.
    fun stepHour(minutes: Int): Int =
        (minutes + HOUR_STEP) % DAY_MINUTES

    // The minute button: up to the next quarter-hour, staying inside the hour
    // and wrapping back to :00.
    fun stepMinute(minutes: Int): Int {
        val hour = (minutes / 60) * 60
        val within = minutes % 60
        // An exact quarter moves to the next one and anything between rounds up: 07:07 gives
        // 07:15, 07:45 gives 07:00.
        val next = if (within % MINUTE_STEP == 0) within + MINUTE_STEP
            else (within / MINUTE_STEP + 1) * MINUTE_STEP
        // Taking next modulo 60 keeps the hour fixed, so 07:50 (470) goes to 07:00 (420), not
        // 08:00.
        return hour + (next % 60)
    }

    // --- how many days ---------------------------------------------------

    // The next rung above the current value (the default when unknown),
    // wrapping back to the first rung past the top.
    fun nextKeep(current: Int?): Int {
        val now = current ?: DEFAULT_KEEP
        // A value off the ladder goes to the next rung up (10 gives 14), 365 wraps to 1, and null
        // gives 14, not 7.
        return KEEP_LADDER.firstOrNull { it > now } ?: KEEP_LADDER.first()
    }

    fun keepIsSendable(keep: Int): Boolean = keep in MIN_KEEP..MAX_KEEP
}
