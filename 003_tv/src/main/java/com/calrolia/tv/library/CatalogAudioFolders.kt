package com.calrolia.tv.library

import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.player.AudioFolderEntry
import com.calrolia.tv.player.AudioFolderReader
import com.calrolia.tv.source.MediaCatalog

/**
 * An [AudioFolderReader] over [MediaCatalog]. The kind of each folder is remembered, starting
 * with the root, so a folder's children are always asked for with the kind it was listed with.
 */
class CatalogAudioFolders(
    private val catalog: MediaCatalog,
    rootId: String,
    rootKind: String?,
) : AudioFolderReader {

    /**
     * The root may have a null kind. Any id never listed here is looked up with kind null.
     */
    private val kinds = mutableMapOf(rootId to rootKind)

    override suspend fun children(folderId: String): List<AudioFolderEntry> =
        catalog.allChildren(folderId, parentKind = kinds[folderId]).mapNotNull { card ->
            // Folders stay browsable; audio items become tracks shaped like the flat queue's.
            when {
                card.isFolder -> {
                    // This is recorded before the entry is returned, so a later children(card.id)
                    // asks with this kind. Listing the same id again overwrites it.
                    kinds[card.id] = card.itemType
                    AudioFolderEntry.Folder(card.id, card.displayLabel)
                }
                // The kind is normalized first, so differently written audio kinds all become
                // tracks.
                PlayableMedia.normalizeKind(card.itemType) == "AUDIO" ->
                    AudioFolderEntry.Track(MusicList.toAudioTracks(listOf(card)).first())
                else -> null // anything else is left out
            }
        }
}
