package com.calrolia.tv.source.emby

import com.calrolia.tv.comics.ComicCover
import com.calrolia.tv.comics.ComicCoverSource
import com.calrolia.tv.comics.ComicRef

/**
 * The Emby comic cover source: deliberately inert, it yields no cover for any ref.
 */
object InertEmbyComicCoverSource : ComicCoverSource {
    /**
     * Never fetches anything: every ref, whatever it names, gets no cover.
     */
    override suspend fun load(ref: ComicRef): ComicCover? = null
}
