package com.calrolia.tv.source.emby

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.comics.reader.ComicOpenOutcome
import com.calrolia.tv.comics.reader.ComicReaderSource

/**
 * The Emby comic reader source: a deliberate refusal, not an empty success.
 * Opening a book surfaces a reason instead of rendering nothing.
 */
object InertEmbyComicReaderSource : ComicReaderSource {
    /**
     * Returns Refused for every ref, so callers show this message instead of an empty reader.
     */
    override suspend fun open(ref: ComicRef): ComicOpenOutcome =
        ComicOpenOutcome.Refused("Reading comics isn't available on this screen yet.")
}
