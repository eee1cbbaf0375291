package com.calrolia.tv.comics.reader

import com.calrolia.tv.comics.ComicRef

/** Opens comics for reading. */
interface ComicReaderSource {
    /**
     * This may throw, and ComicReaders.open turns any throw but a cancellation into Refused.
     */
    suspend fun open(ref: ComicRef): ComicOpenOutcome
}
