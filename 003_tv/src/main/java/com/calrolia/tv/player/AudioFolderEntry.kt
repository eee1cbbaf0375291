package com.calrolia.tv.player

/** One row in a folder-browse listing - a sub-folder, or a playable track. */
sealed interface AudioFolderEntry {
    val id: String

    /** A sub-folder within the music tree. */
    data class Folder(override val id: String, val name: String) : AudioFolderEntry

    /** A playable audio file. */
    data class Track(val track: AudioTrack) : AudioFolderEntry {
        /**
         * Read on each access, so it always matches the wrapped track's id.
         */
        override val id: String get() = track.id
    }
}
