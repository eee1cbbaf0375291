package com.calrolia.tv.source.plex

/**
 * Small in-memory LRU index from a Plex **track** `ratingKey` to the pieces needed to build its
 * stream URL **without** an extra metadata round trip.
 *
 * Entries are invalidated when the connection changes (a key namespace is per-server), so a
 * different server never gets a stale entry from the previous one.
 */
class PlexTrackIndex(private val capacity: Int = DEFAULT_CAPACITY) {

    /** Everything needed to (re)build this track's stream URL without hitting the server again. */
    data class Track(
        /** Part key of the track's media file. */
        val partKey: String,
        /** Reported container, or null. */
        val container: String?,
        /** Whole-track duration in milliseconds. */
        val durationMs: Long,
    )

    private val lock = Any()
    /** Insertion-ordered; reads and writes re-insert, so the least-recently used tracks fall off first once over capacity. */
    private val entries = LinkedHashMap<String, Track>()
    private var connection: PlexConnection? = null

    /** Records a track, dropping everything if the server changed. */
    fun remember(conn: PlexConnection, ratingKey: String, track: Track) {
        // Blank keys are ignored before locking, so such a call never clears entries for a new
        // server.
        if (ratingKey.isBlank() || track.partKey.isBlank()) return
        synchronized(lock) {
            evictIfForeign(conn)
            entries.remove(ratingKey) // re-insert so it moves to most-recently-used
            entries[ratingKey] = track
            // Usually removes at most the one oldest entry; with a capacity of zero or less it
            // empties the map, and the hasNext check then ends the loop.
            while (entries.size > capacity) {
                val oldest = entries.keys.iterator()
                if (!oldest.hasNext()) break
                oldest.next()
                oldest.remove()
            }
        }
    }

    /** The remembered track for [ratingKey] on server [conn], or null. */
    fun get(conn: PlexConnection, ratingKey: String): Track? = synchronized(lock) {
        evictIfForeign(conn)
        // Touch on read so frequently used tracks survive eviction.
        entries.remove(ratingKey)?.let { hit ->
            entries[ratingKey] = hit
            hit
        }
    }

    /** Number of remembered tracks. */
    fun size(): Int = synchronized(lock) { entries.size }

    private fun evictIfForeign(conn: PlexConnection) {
        // Any connection not equal to the current one clears every entry before the caller reads
        // or stores, including the first call, when connection is still null.
        if (connection == conn) return
        connection = conn
        entries.clear()
    }

    private companion object {
        /** Default number of tracks kept before the oldest are evicted. */
        const val DEFAULT_CAPACITY = 4000
    }
}
