package com.calrolia.tv.player

/**
 * Builds the flat playlist for a play-a-folder action by walking the folder
 * tree depth-first and collecting every audio entry in source order.
 *
 * The [AudioFolderReader] lists a folder's entries; this object only handles
 * the *traversal*:
 * - Without subfolders, only the direct tracks are emitted, in source order.
 * - With subfolders, a folder's own tracks come first, then each subfolder is
 *   walked in source order.
 * - A folder ID already visited is not walked again.
 * - The depth is capped by `maxDepth` (default [MAX_DEPTH]).
 */
object FolderQueue {

    /**
     * Maximum recursion depth — the seed folder is depth 1, so with this cap
     * the queue descends up to 23 subfolder levels beneath the seed.
     */
    const val MAX_DEPTH: Int = 24

    suspend fun build(
        reader: AudioFolderReader,
        folderId: String,
        includeSubfolders: Boolean,
        maxDepth: Int = MAX_DEPTH,
    ): List<AudioTrack> {
        val out = mutableListOf<AudioTrack>()
        // The seed is marked as seen up front, so a subfolder that links back to it is not walked
        // a second time.
        val seen = mutableSetOf(folderId)
        sweep(reader, folderId, includeSubfolders, maxDepth, out, seen)
        return out
    }

    private suspend fun sweep(
        reader: AudioFolderReader,
        folderId: String,
        includeSubfolders: Boolean,
        depthLeft: Int,
        out: MutableList<AudioTrack>,
        seen: MutableSet<String>,
    ) {
        // Entries are read once and scanned twice, so a folder's tracks always come before
        // anything from its subfolders.
        val entries = reader.children(folderId)
        for (entry in entries) {
            if (entry is AudioFolderEntry.Track) out += entry.track
        }
        // A maxDepth of 1 or less gives only the seed's direct tracks. With 24, recursion stops
        // once depthLeft reaches 1.
        if (!includeSubfolders || depthLeft <= 1) return
        for (entry in entries) {
            // add() returns false for an ID already seen, so a folder reached twice is walked only
            // at its first position.
            if (entry is AudioFolderEntry.Folder && seen.add(entry.id)) {
                sweep(reader, entry.id, true, depthLeft - 1, out, seen)
            }
        }
    }
}
