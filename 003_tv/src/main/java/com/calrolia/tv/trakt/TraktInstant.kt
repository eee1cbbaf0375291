package com.calrolia.tv.trakt

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/** The instants Trakt and the server write as ISO-8601 text (`2014-09-01T09:10:11.000Z`). */
object TraktInstant {
    /** Epoch milliseconds of [text], or null when it is absent or not an ISO-8601 instant with an offset. */
    fun parseIso8601(text: String?): Long? {
        val trimmed = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            OffsetDateTime.parse(trimmed).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
