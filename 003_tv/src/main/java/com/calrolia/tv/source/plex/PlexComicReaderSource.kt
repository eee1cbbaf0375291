package com.calrolia.tv.source.plex

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.comics.reader.ComicOpenOutcome
import com.calrolia.tv.comics.reader.ComicReaderSource

/** Comic reading over Plex is not supported; always refuses (see [PlexComicCoverSource]). */
object PlexComicReaderSource : ComicReaderSource {
    /**
     * Refuses every ref without a server call, so the outcome never varies.
     */
    override suspend fun open(ref: ComicRef): ComicOpenOutcome =
        ComicOpenOutcome.Refused("Reading comics isn't available on this kind of server yet.")
}
