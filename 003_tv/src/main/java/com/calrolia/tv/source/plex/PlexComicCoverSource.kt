package com.calrolia.tv.source.plex

import com.calrolia.tv.comics.ComicCover
import com.calrolia.tv.comics.ComicCoverSource
import com.calrolia.tv.comics.ComicRef

/** Plex comic covers are not loaded; always returns null. */
object PlexComicCoverSource : ComicCoverSource {
    /**
     * Returns null for every ref, so callers must handle a missing cover.
     */
    override suspend fun load(ref: ComicRef): ComicCover? = null
}
