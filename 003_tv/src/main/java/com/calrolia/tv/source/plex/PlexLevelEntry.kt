package com.calrolia.tv.source.plex

/**
 * One row in a Plex library level: either a folder or an item.
 *
 * [serverOrderKey] is the row's position in the server's listing; folders use
 * [Folder.firstServerIndex].
 */
sealed interface PlexLevelEntry {
    val serverOrderKey: Int

    data class Folder(
        val dirPath: String,
        val title: String,
        val childCount: Int,
        val firstServerIndex: Int,
    ) : PlexLevelEntry {
        /**
         * A folder sorts at its firstServerIndex, so folders and items share one ordering by
         * server listing position.
         */
        override val serverOrderKey: Int
            get() = firstServerIndex
    }

    data class Item(
        val meta: PlexMetadata,
        override val serverOrderKey: Int,
    ) : PlexLevelEntry
}
