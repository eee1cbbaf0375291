package com.calrolia.tv.comics.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Owns the open reading and the reason an open was refused.
 *
 * Once [close] has run, a reading that arrives late is closed instead of
 * adopted, and a late refusal is ignored.
 */
class ReaderHolder {
    var reading: ComicReading? by mutableStateOf(null)
        private set
    var refusal: String? by mutableStateOf(null)
        private set

    /**
     * Never reset, so a holder serves one reader session only.
     */
    private var disposed = false

    fun adopt(outcome: ComicOpenOutcome) {
        when (outcome) {
            is ComicOpenOutcome.Ready ->
                if (disposed) {
                    // Nothing else holds this reading once the holder is closed, so it is closed
                    // here rather than left open.
                    outcome.reading.close()
                } else {
                    reading = outcome.reading
                }
            is ComicOpenOutcome.Refused -> if (!disposed) refusal = outcome.reason
        }
    }

    /** Idempotent. */
    fun close() {
        // Set before closing so any outcome arriving later is closed or dropped instead of
        // adopted.
        disposed = true
        reading?.close()
        reading = null
    }
}
