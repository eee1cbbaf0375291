package com.calrolia.tv.player

/** Lists the contents of a library folder: its sub-folders and playable tracks. */
interface AudioFolderReader {
    /**
     * Suspends; the result mixes Folder and Track rows.
     */
    suspend fun children(folderId: String): List<AudioFolderEntry>
}
