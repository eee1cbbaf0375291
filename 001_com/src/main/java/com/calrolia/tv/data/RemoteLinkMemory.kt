package com.calrolia.tv.data

/**
 * The TV's running picture of how fast the way back to the server is,
 * kept per network slot.
 *
 * Each slot holds one bitrate cap together with the time it was measured.
 * Entries expire after [FRESH_FOR_MS]; failed probes get the much shorter
 * [FAILED_PROBE_FRESH_MS] window. At most [MAX_ENTRIES] slots are kept,
 * oldest evicted first.
 */
class RemoteLinkMemory(
    private val nowEpochMs: () -> Long,
) {
    /**
     * The memory: an immutable snapshot published through a volatile. A
     * reader always sees a coherent generation, never a half-built map.
     */
    @Volatile
    private var entries: Map<String, LinkMeasurement> = emptyMap()

    /**
     * Successful writes, each carrying the encoded snapshot just published.
     * Not fired for [restore].
     */
    @Volatile
    var onChanged: ((String) -> Unit)? = null

    /** A trusted measurement for the slot of [key], or null when one is owed. */
    fun fresh(key: String?): LinkMeasurement? {
        val m = entries[slot(key)] ?: return null
        val life = if (m.probeFailed) FAILED_PROBE_FRESH_MS else FRESH_FOR_MS
        // Elapsed time must lie in [0, life). A timestamp in the future, such as after a clock
        // change or from a restored entry, counts as stale, and so does one exactly life old.
        return m.takeIf { (nowEpochMs() - it.atEpochMs) in 0..<life }
    }

    /** The most recently measured slot and its measurement. */
    fun latest(): Pair<String, LinkMeasurement>? =
        entries.maxByOrNull { it.value.atEpochMs }?.let { it.key to it.value }

    /** We just measured: the cap is the clean result, or null when the
     *  reading gave none — which still WRITES a failed-probe entry at the
     *  standard cap, kept until the short failed-probe window lapses. */
    fun recordProbe(key: String?, reading: LinkReading?): Long? {
        val cap = LinkProbe.capFor(reading)
        // A failed reading still stores the standard cap, flagged as failed, so fresh() gives it
        // back for only ten minutes before a new probe is owed.
        put(slot(key), LinkMeasurement(cap ?: RemoteRungs.STANDARD_BPS, nowEpochMs(), cap == null))
        return cap
    }

    /** Record a stepped-down cap. A fresh successful measurement that is
     *  already at or below [capBps] is kept as it is. */
    fun recordStepDown(key: String?, capBps: Long) {
        val existing = fresh(key)
        // An expired entry reads as null here and gets overwritten. A failed probe is always
        // replaced, whatever its cap.
        if (existing == null || existing.probeFailed || existing.capBps > capBps) {
            put(slot(key), LinkMeasurement(capBps, nowEpochMs()))
        }
    }

    /** The map flattened to `key=cap,at[,f];…`. */
    fun encode(): String = entries.entries.joinToString(";") { (k, m) ->
        "$k=${m.capBps},${m.atEpochMs}${if (m.probeFailed) ",f" else ""}"
    }

    /** Replaces the map wholesale from an encoded string. */
    @Synchronized
    fun restore(encoded: String?) {
        // A null or blank string empties the memory. onChanged is not fired.
        entries = decode(encoded)
    }

    companion object {
        /** Slot of every key that is absent or malformed. */
        const val GENERIC = "any"

        /** How long a measurement is trusted (six hours). */
        const val FRESH_FOR_MS: Long = 6L * 60 * 60 * 1000

        /** A failed probe's entry expires much sooner (ten minutes). */
        const val FAILED_PROBE_FRESH_MS: Long = 10L * 60 * 1000

        /** The memory never carries more slots than this. */
        const val MAX_ENTRIES = 8

        /** Shape of a valid slot key; anything else is ignored. */
        private val KEY_SHAPE = Regex("^[A-Za-z0-9:_-]{1,48}$")

        /** The slot a key maps to: a valid key is its own slot; an absent
         *  or malformed one is the shared [GENERIC] slot. */
        fun slot(key: String?): String =
            if (key != null && KEY_SHAPE.matches(key)) key else GENERIC

        /**
         * The network a slot names in words, or null when its prefix is not
         * a known network kind (including [GENERIC]).
         */
        fun networkWords(slot: String): String? = when {
            slot.startsWith("cell") -> "on mobile data"
            slot.startsWith("wifi") -> "on Wi-Fi"
            slot.startsWith("ethernet") -> "on a wired connection"
            else -> null
        }

        /** Parses the form written by [encode]: `key=cap,at[,f];…`. Malformed
         *  parts are skipped and caps are snapped down onto the ladder. */
        fun decode(encoded: String?): Map<String, LinkMeasurement> {
            if (encoded.isNullOrBlank()) return emptyMap()
            val out = LinkedHashMap<String, LinkMeasurement>()
            for (part in encoded.split(';')) {
                // With no '=', the key is empty and fails KEY_SHAPE, so the part is dropped.
                val key = part.substringBefore('=', "")
                if (!KEY_SHAPE.matches(key)) continue
                val fields = part.substringAfter('=', "").split(',')
                val cap = fields.getOrNull(0)?.toLongOrNull() ?: continue
                val at = fields.getOrNull(1)?.toLongOrNull() ?: continue
                // A repeated key keeps its first position but takes the later part's values.
                out[key] = LinkMeasurement(
                    capBps = RemoteRungs.snapDown(cap),
                    atEpochMs = at,
                    probeFailed = fields.getOrNull(2) == "f",
                )
            }
            return out
        }
    }

    @Synchronized
    private fun put(slot: String, m: LinkMeasurement) {
        val next = LinkedHashMap(entries)
        next.remove(slot) // re-append as newest; eviction is oldest-first
        next[slot] = m
        // Eviction picks the oldest measurement time, not insertion order, so an entry stamped in
        // the future outlives newer writes.
        while (next.size > MAX_ENTRIES) next.minByOrNull { it.value.atEpochMs }?.let { next.remove(it.key) } ?: break
        entries = next
        // The listener runs on the writing thread, after the new snapshot is already visible to
        // readers.
        onChanged?.invoke(encode())
    }
}
