package com.calrolia.tv.player

import java.util.LinkedHashMap

/**
 * Remembers the audio track picked for each film for as long as the app runs, keeping at most
 * [MAX] films and dropping the least recently picked first.
 */
object AudioChoiceMemo {

    /**
     * Upper bound on remembered films; the loop in remember trims back to it after each insert.
     */
    private const val MAX = 256

    /** Keyed by the film. Insertion order gives the recency eviction. */
    private val chosen = LinkedHashMap<String, Int>()

    fun remember(itemId: String, ordinal: Int) {
        // Re-insert so the film becomes the most recent, then shed the oldest entries beyond the cap.
        chosen.remove(itemId)
        chosen[itemId] = ordinal
        // After the re-insert, the first key is the film picked longest ago.
        while (chosen.size > MAX) chosen.remove(chosen.keys.first())
    }

    /**
     * Null for a film never picked, or one evicted past the cap.
     */
    fun recall(itemId: String): Int? = chosen[itemId]

    fun clear() = chosen.clear()
}
